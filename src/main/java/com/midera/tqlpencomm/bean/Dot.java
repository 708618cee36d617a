/*
 * Represents one pen sample: page address fields, integer coordinates with separate fractional
 * parts, force, angle and stroke phase, plus colour, width and mode set after creation. Only the
 * long constructor derives ab_x and ab_y; copyDot resets them and clone copies them as they are.
 */
package com.midera.tqlpencomm.bean;

import android.graphics.Color;

import java.io.Serializable;

public class Dot implements Serializable,Cloneable {

    public int Counter;
    public int SectionID;
    public int OwnerID;
    public int BookID;
    public int PageID;
    public long timelong;
    public int x;
    public int y;
    public int fx;
    public int fy;
    public int force;//压力大小
    public DotType type;//点类型
    public int angle;//倾斜角度
    public float ab_x = 0 , ab_y = 0 ;
    public int color = Color.BLACK;
    public float width = 0;
    public int penModel = 1;//笔工作模式

    public Dot() {
    }

    public Dot(int counter, int sectionID, int ownerID, int bookID, int pageID,long timelong, int x, int y,
               int fx, int fy, int force, int angle, DotType type) {
        Counter = counter;
        SectionID = sectionID;
        OwnerID = ownerID;
        BookID = bookID;
        PageID = pageID;
        this.timelong = timelong;
        this.x = x;
        this.y = y;
        this.fx = fx;
        this.fy = fy;
        this.force = force;
        this.angle = angle;
        this.type = type;
        // Example: x=12, fx=34 gives ab_x = 12 + 34/100f = 12.34.
        ab_x = toAbsoluteAB(x,fx);
        ab_y = toAbsoluteAB(y,fy);
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public String toString() {

        // Adds a fixed millisecond offset to timelong for display only; the stored field is
        // untouched.
        return "{Counter:" + Counter + ", SectionID:" + SectionID + ", OwnerID:" + OwnerID + ", BookID:" +
                BookID + ", PageID:" + PageID + ", timelong:" + (timelong + 1262275200000L) + ", x:" + x + ", y:" + y + ", fx:" +
                fx + ", fy:" + fy + ", ab_x:" + ab_x + ", ab_y:" + ab_y + ", force:" + force + ", type:" +
                type + ", angle:" + angle + '}';
    }


    /**
     * Copies only the fields the long constructor takes, resetting ab_x, ab_y, color, width and
     * penModel to defaults instead of the source's values; it reads its argument, never this.
     */
    public Dot copyDot(Dot dot) {
        Dot dot1 = new Dot();
        dot1.Counter = dot.Counter;
        dot1.SectionID = dot.SectionID;
        dot1.OwnerID = dot.OwnerID;
        dot1.BookID = dot.BookID;
        dot1.PageID = dot.PageID;
        dot1.timelong = dot.timelong;
        dot1.x = dot.x;
        dot1.y = dot.y;
        dot1.fx = dot.fx;
        dot1.fy = dot.fy;
        dot1.force = dot.force;
        dot1.angle = dot.angle;
        dot1.type = dot.type;
        dot1.ab_x = 0;
        dot1.ab_y = 0;
        dot1.color = Color.BLACK;
        dot1.width = 0;
        dot1.penModel = 1;
        return dot1;
    }

    public enum DotType {
        PEN_DOWN,
        PEN_MOVE,
        PEN_UP
    }

    /**
     * Returns an empty string when type is null, since no branch matches.
     */
    public String getTypeStr() {
        if (type == DotType.PEN_DOWN) {
            return "PEN_DOWN";
        } else if (type == DotType.PEN_MOVE) {
            return "PEN_MOVE";
        } else if (type == DotType.PEN_UP) {
            return "PEN_UP";
        }
        return "";
    }
    
    /**
     * Shallow copy that keeps ab_x, ab_y and color, unlike copyDot; the class implements
     * Cloneable, so the catch branch returning null is not reached.
     */
    @Override
    protected Object clone() {
        Dot o = null;
        try {
            o = (Dot) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Same sum as toAbsoluteAB scaled by 15: x=12, fx=34 gives 12.34 * 15 = 185.1; the 100.f
     * literal forces float division, so 34 becomes 0.34, not 0.
     */
    public static float toAbsolute(int i, int i1) {
        return (i + i1 / 100.f) * 15;
    }

    public static float toAbsoluteAB(int i, int i1) {
        return (i + i1 / 100.f);
    }
}
