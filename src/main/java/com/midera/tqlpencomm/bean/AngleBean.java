/*
 * Holds a current angle, a previous angle and their difference as plain float fields; nothing
 * computes the difference, so setDifferentAngle stores whatever it is given.
 */
package com.midera.tqlpencomm.bean;

public class AngleBean {
    private float curAngle;
    private float preAngle;
    private float DifferentAngle;

    public float getCurAngle() {
        return curAngle;
    }

    public void setCurAngle(float curAngle) {
        this.curAngle = curAngle;
    }

    public float getPreAngle() {
        return preAngle;
    }

    public void setPreAngle(float preAngle) {
        this.preAngle = preAngle;
    }

    public float getDifferentAngle() {
        return DifferentAngle;
    }

    public void setDifferentAngle(float differentAngle) {
        DifferentAngle = differentAngle;
    }

    @Override
    public String toString() {
        // Prints the three values in field order, ending with a newline so successive beans log
        // one per line.
        return "目:"+curAngle+"上:"+preAngle+",差:"+DifferentAngle+"\n";
    }
}
