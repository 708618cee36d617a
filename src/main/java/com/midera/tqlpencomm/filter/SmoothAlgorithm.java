/*
 * Smooths a pen stroke by buffering dots in a five-dot window and passing each adjusted dot to the
 * callback. PEN_DOWN starts a new window. Each PEN_MOVE fills it, and once five dots are held it
 * emits one averaged dot and drops the oldest; the first full window also emits the first two
 * dots. PEN_UP flushes the rest, using weighted averages for the last two dots. Adjusted
 * coordinates are written into the buffered Dot objects themselves, so later averages read values
 * that were already changed.
 */
package com.midera.tqlpencomm.filter;

import com.midera.tqlpencomm.bean.Dot;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmoothAlgorithm {
    /**
     * Replaced on every smooth5Algorithm call; nothing is emitted while it is null.
     */
    private  SmoothAlgorithmCall mSmoothAlgorithmCall;
    public interface SmoothAlgorithmCall{
        void smoothAlgorithmCallBack(Dot dot, boolean isOnline, boolean isTown);
    }

    List<Dot> points =null;
    private boolean isTown=false;
    /**
     * True once the first two dots of the current stroke have been emitted; PEN_DOWN resets it.
     */
    boolean downSend=false;

    /**
     * 两点间的距离
     */
    private double getSqrt(Dot b, Dot c) {
        return Math.sqrt((b.ab_x - c.ab_x) * (b.ab_x - c.ab_x) + (b.ab_y - c.ab_y) * (b.ab_y - c.ab_y));
    }
    public void smooth5Algorithm(Dot currentDot, boolean isOnline, SmoothAlgorithmCall mSmoothAlgorithmCall) {
        this.mSmoothAlgorithmCall = mSmoothAlgorithmCall;
        if (currentDot.type == Dot.DotType.PEN_DOWN) {
            points = new CopyOnWriteArrayList<>();
            points.add(currentDot);
            downSend=false;
        } else if (currentDot.type == Dot.DotType.PEN_MOVE) {
            points.add(currentDot);

            //点数大于4才发送
            if (points.size() == 5) {
                if(downSend) {
                    sendSmoothMove(points, isOnline);
                }else {
                    sendDownAndOneMove(points,isOnline);
                }
            }
        } else if (currentDot.type == Dot.DotType.PEN_UP) {
            points.add(currentDot);

            // Five means four dots were still buffered; other sizes go to the else branch and are
            // emitted unchanged.
            if (points.size() == 5) {
                Dot rootDot=points.get(0);
                Dot subjoinDot=points.get(1);
                Dot A=points.get(2);
                Dot B=points.get(3);
                Dot C=points.get(4);

                //down 的处理
                if(downSend) {
                    Dot A2=copyDot(B,
                            (C.ab_x*4.0+B.ab_x*3.0+A.ab_x*2+subjoinDot.ab_x)/10
                            ,(
                                    C.ab_y*4.0+B.ab_y*3.0+A.ab_y*2+subjoinDot.ab_y)/10);
                    Dot B2=copyDot(C,
                            (C.ab_x*3.0+B.ab_x*2.0+A.ab_x-rootDot.ab_x)/5
                            ,(
                                    C.ab_y*3.0+B.ab_y*2.0+A.ab_y-rootDot.ab_y)/5);

                    //平滑处理A~
                    for(int i=2;i<points.size()-2;i++){
                        sendSmoothMove(points,isOnline);
                    }

                    //发送平滑后的B,C
                    threePointCenter(A2, isOnline);
                    threePointCenter(B2, isOnline);
                    isTown = false;
                }else{
                    Dot A2=copyDot(B,
                            (C.ab_x*4.0+B.ab_x*3.0+A.ab_x*2+subjoinDot.ab_x)/10
                            ,(
                                    C.ab_y*4.0+B.ab_y*3.0+A.ab_y*2+subjoinDot.ab_y)/10);
                    Dot B2=copyDot(C,
                            (C.ab_x*3.0+B.ab_x*2.0+A.ab_x-rootDot.ab_x)/5
                            ,(
                                    C.ab_y*3.0+B.ab_y*2.0+A.ab_y-rootDot.ab_y)/5);

                    sendDownAndOneMove(points,isOnline);
                    //发送平滑后的B,C
                    threePointCenter(A2, isOnline);
                    threePointCenter(B2, isOnline);
                    isTown = false;
                }
            } else {
                for(Dot old:points) {
                    threePointCenter(old, isOnline);
                }
            }

        }
    }

    private  void sendSmoothMove(List<Dot> spoints, boolean isOnline) {
        // For x values 0, 1, 2, 4, 8 the mean is 3.0, which replaces the middle dot's x.
        double x = (spoints.get(0).ab_x + spoints.get(1).ab_x + spoints.get(2).ab_x + spoints.get(3).ab_x + spoints.get(4).ab_x) / 5.0;
        double y = (spoints.get(0).ab_y + spoints.get(1).ab_y + spoints.get(2).ab_y + spoints.get(3).ab_y + spoints.get(4).ab_y) / 5.0;

        threePointCenter(copyDot(spoints.get(2),
                x
                , y), isOnline);
        // Dropping the oldest dot leaves four, so the next move completes a new window.
        spoints.remove(0);
    }

    /**
     * Overwrites the given dot's coordinates and returns that same object, not a new one.
     */
    private Dot copyDot(Dot old,double x,double y){
        old.ab_x=(float)x;
        old.ab_y=(float)y;
        return old;
    }

    private  void sendDownAndOneMove(List<Dot> spoints, boolean isOnline) {
        Dot A = spoints.get(0);
        Dot B = spoints.get(1);
        Dot C = spoints.get(2);
        Dot D = spoints.get(3);

        //B点的处理
        Dot B2=copyDot(B,
                (4.0*A.ab_x+3.0*B.ab_x+2*C.ab_x+D.ab_x)/10
                ,(
                4.0*A.ab_y+3.0*B.ab_y+2*C.ab_y+D.ab_y)/10);

        Dot A2=copyDot(A,A.ab_x,A.ab_y);
        threePointCenter(A2, isOnline);
        threePointCenter(B2, isOnline);
        //平滑处理C
        sendSmoothMove(spoints,isOnline);
        downSend=true;
    }
    private void threePointCenter(Dot next,boolean isOnline){
        if(mSmoothAlgorithmCall != null){
            mSmoothAlgorithmCall.smoothAlgorithmCallBack(next,isOnline,isTown);
        }
    }
}
