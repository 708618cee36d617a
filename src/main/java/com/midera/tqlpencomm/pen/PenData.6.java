package com.midera.tqlpencomm.pen;

import com.midera.tqlpencomm.Constants;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.util.BLELogUtil;
import java.util.List;
import java.util.Queue;

/**
 * Dot correction, angle-based offset handling, and the filtering and sending of pen dots.
 */
public class PenData {

    /**
     * 第一个点
     */
    public static boolean firstDot = false;
    /**
     * 更新后的点的数据
     */
    private Dot lastDot = null;
    /**
     * 排重数据Queue
     */
    private Queue<Dot> weightRemovalQueue;
    /**
     * 距离上个点的距离
     */
    private double lastDistence = 0;
    private int gCurPageID = 0;

    /**
     * 是否已经执行过的标志位
     */
    private boolean isQueueHave = false;

    //累计计数的队列
    private List<Dot> cumulativeDot;

    private int downDotIndex;
    /**
     * 移动的队列距离
     */
    private List<Double> moveDotQueueDits;
    /**
     * 砍断等分提取三个点
     */
    private Dot[] gLastDot;
    /**MOVE的丢失标记*/
    private boolean isMoveCumulative = false;
    /**
     * 是否进行等分砍断的标记位
     */
    private boolean isSplitFiltration;
    /**
     * 优化新增
     */
    private Dot oldLastDot;
    private double gFlyDist;

    /**
     * 是否输出原始点（不进行点的修正）
     */
    private boolean IsOpenOriginal;
    /**
     * OpenOriginal状态
     */
    private int openOriginal = 0;
    /**
     * Dot的数量计数
     */
    private int CountDot = 0;

    private int gCurBookID = 0;

    private int gPAngle = 0;

    /**
     * 当前使用的角度
     */
    private int gCurAngle;
    /**
     * 角度对应的偏移量
     */
    private double gAngleOffsetX;
    private double gAngleOffsetY;
    /**
     * 偏移量的整数部分和小数部分（百分之一）
     */
    private int goxa;
    private int goxb;
    private int goya;
    private int goyb;

    private boolean isDrawStoke;

    /**
     * 排重并修正后发送数据
     * @param isHave
     * @param curDot
     * @param gCurAngle
     */
    private void sendCorrectDot(Boolean isHave, final Dot curDot, int gCurAngle) {
        //遍历Queue排重
        isQueueHave = false;

        // A dot counts as a duplicate only if Counter and all four coordinate parts match.
        // Matching dots are dropped before any state changes.
        for (Dot mDot : weightRemovalQueue) {
            if (mDot.Counter == curDot.Counter &&
                    mDot.x == curDot.x && mDot.fx == curDot.fx && mDot.y == curDot.y && mDot.fy == curDot.fy) {
                isQueueHave = true;
                BLELogUtil.i("排重  最终 发送的数据 ", "排除掉了! " + curDot.Counter);
                break;
            }
        }

        if (isQueueHave){
            return;
        }else{
            //如果队列的大小达到20
            if (weightRemovalQueue.size() >= 20) {
                weightRemovalQueue.poll();
            }
            if (cumulativeDot.size() >30){
                cumulativeDot.remove(0);
            }
            BLELogUtil.i("添加了 最终发送的数据 ", "添加了 ! " + curDot.Counter);
            weightRemovalQueue.offer(curDot);
            cumulativeDot.add(curDot);
        }

        //原始数据模式，不进行偏移校正
        if (IsOpenOriginal) {
            if (openOriginal == 0) {
                //第一个dot列表设置为down
                curDot.type = Dot.DotType.PEN_DOWN;
                openOriginal++;
            } else if (curDot.force == 0) {
                //force=0 抬笔
                curDot.type = Dot.DotType.PEN_UP;
                openOriginal = 0;
            } else {
                //其余的列表都设置为move
                openOriginal++;
                curDot.type = Dot.DotType.PEN_MOVE;
            }
            sendPointDot(curDot, isHave);
        } else {
            BLELogUtil.i("PenData", "最终 当前点的数据 未进入优化算法: " + curDot.toString() );
            CountDot++;

            //优化点的坐标第一步，计算角度
            //落笔的第一个点，或者上一个点力度为1而当前力度大于10时，直接使用当前角度
            if ((!firstDot && curDot.force > 0) || (lastDot != null && lastDot.force == 1 && curDot.force > 10)) {
                //计算角度的偏移量，
                if (PenUtils.penDotType == 18 || PenUtils.penDotType == 19 || PenUtils.penDotType == 51 || PenUtils.penDotType == -1 || PenUtils.penDotType == 2) {
                    if (PenUtils.penDotType == 2 || PenUtils.penDotType == -1) {
                        gAngleOffsetX = AngleUtil.AngleToOffsetX(gCurAngle) ;
                        gAngleOffsetY = AngleUtil.AngleToOffsetY(gCurAngle) ;
                    } else {
                        gAngleOffsetX = AngleUtil.AngleToOffsetNewX(gCurAngle) ;
                        gAngleOffsetY = AngleUtil.AngleToOffsetNewY(gCurAngle) ;
                    }
                } else {
                    gAngleOffsetX = AngleUtil.AngleToOffsetX(gCurAngle) ;
                    gAngleOffsetY = AngleUtil.AngleToOffsetY(gCurAngle) ;
                }
                this.gCurAngle = gCurAngle ;
                gPAngle = gCurAngle ;
            } else {
                // During a stroke the offset only changes when the new angle differs from the
                // active angle by more than 45 and has stayed within 5 of the pending angle
                // gPAngle. This keeps a single noisy reading out.
                if (AngleUtil.AngleDifferent(gCurAngle, this.gCurAngle) > 45 &&  AngleUtil.AngleDifferent(gCurAngle, gPAngle) < 5) {
                    //计算角度的偏移量，
                    if (PenUtils.penDotType == 18 || PenUtils.penDotType == 19 || PenUtils.penDotType == 51 || PenUtils.penDotType == -1 || PenUtils.penDotType == 2) {
                        if (PenUtils.penDotType == 2 || PenUtils.penDotType == -1) {
                            gAngleOffsetX = AngleUtil.AngleToOffsetX(gCurAngle) ;
                            gAngleOffsetY = AngleUtil.AngleToOffsetY(gCurAngle) ;
                        } else {
                            gAngleOffsetX = AngleUtil.AngleToOffsetNewX(gCurAngle) ;
                            gAngleOffsetY = AngleUtil.AngleToOffsetNewY(gCurAngle) ;
                        }
                    } else {
                        gAngleOffsetX = AngleUtil.AngleToOffsetX(gCurAngle) ;
                        gAngleOffsetY = AngleUtil.AngleToOffsetY(gCurAngle) ;
                    }
                    this.gCurAngle = gCurAngle ;
                }

                // gPAngle follows the angle only while it drifts less than 10, so a sudden spike
                // does not become the pending angle.
                if(AngleUtil.AngleDifferent(gCurAngle,gPAngle)<10){
                    gPAngle = gCurAngle ;
                }
            }

            // The offset is split into an integer part and hundredths, matching x/fx. For example,
            // 3.5 becomes goxa 3 and goxb 50.
            goxa = (int) gAngleOffsetX;
            goxb = (int) ((gAngleOffsetX - (float) ((int) gAngleOffsetX)) * 100);
            goya = (int) gAngleOffsetY;
            goyb = (int) ((gAngleOffsetY - (float) ((int) gAngleOffsetY)) * 100);

            //1 -- 判断提取过程进行微量偏移
            curDot.x -= goxa;
            curDot.fx -= goxb;
            if (curDot.fx < 0) {
                curDot.fx += 100;
                curDot.x--;
                if (curDot.x < 0) {
                    curDot.x = 0;
                }
            } else if (curDot.fx >= 100) {
                curDot.fx -= 100;
                curDot.x++;
            }
            curDot.y -= goya;
            curDot.fy -= goyb;
            if (curDot.fy < 0) {
                curDot.fy += 100;
                curDot.y--;
                if (curDot.y < 0) {
                    curDot.y = 0;
                }
            } else if (curDot.fy >= 100) {
                curDot.fy -= 100;
                curDot.y++;
            }
            BLELogUtil.i("PenData", "penDotType的值 =  " + PenUtils.penDotType);
            BLELogUtil.i("PenData", "最终 当前点的数据 经过了修正后: " + curDot.toString() );

            //x或y为0的点不发送
            if (curDot.x != 0 && curDot.y != 0){
                curDot.ab_x = joiningTogether(curDot.x, curDot.fx);
                curDot.ab_y = joiningTogether(curDot.y, curDot.fy);
                sendDot(curDot, isHave);
            }else{
                BLELogUtil.i("排除 最终发送的数据 ", " dot.x == 0 || dot.y == 0 排除掉了!" + curDot.Counter);
            }
        }
    }

    /**
     * 两个int合并为一个float
     *
     * @param i
     * @param f
     * @return
     */
    public float joiningTogether(int i, int f) {
        // For example, i=12 and f=34 give 12.34. f is assumed to be in the range 0..99.
        return (float) i + (float) f / 100;
    }

    private void sendDot(Dot dot, final boolean isHave) {
        //坐标小于0时置为0
        if (dot.x < 0) {
            dot.x = 0;
        }
        if (dot.y < 0) {
            dot.y = 0;
        }
        //如果是pen_down
        //==================================================down事件================================================================
        if (dot.force > 0) {
            //如果是第一个down
            if (!firstDot) {
                //如果只有等分优化
                if (isSplitFiltration) {
                    //first数据
                    gLastDot[0] = dot;
                    downDotIndex = CountDot;
                    firstDot = true;
                } else {
                    //down数据
                    setDownDot(dot, isHave);
                }
                // 如果是第二个move点
            } else {
                //如果只有等分优化
                if (isSplitFiltration) {
                    if (downDotIndex + 1 == CountDot) {
                        //second数据
                        gLastDot[1] = dot;
                    } else {
                        if (downDotIndex + 2 <= CountDot) {
                            // If optimization throws, for example on a null neighbour, the dot is
                            // still sent as a plain move.
                            try {
                                //third算法，但是判断是否是down点，还不太准确
                                optimizationMoveDot(dot, isHave);
                            } catch (Exception e) {
                                e.printStackTrace();
                                BLELogUtil.e("异常报错", "最终 数据" + dot.Counter + "  异常报错  ");
                                //down数据之后的move数据
                                setMoveDot(dot, isHave);
                            }
                        }
                    }
                } else {
                    //down数据之后的move数据
                    setMoveDot(dot, isHave);
                }
            }
        }
        //抬笔事件
        else {
            setUpDot(dot, isHave);
        }
    }

    /**
     * Only reached in split mode once at least two dots follow the down dot. The third dot
     * releases the held down dot and the second dot, and later dots are judged against the two
     * dots sent before them.
     */
    private void optimizationMoveDot(Dot dot, boolean isHave) {
        //如果是第二个点数
        if (downDotIndex + 2 == CountDot) {
            //down数据
            setDownDot(gLastDot[0], isHave);
            //second数据
            setMoveDot(gLastDot[1], isHave);
            setMoveDot(dot, isHave);
        } else if (downDotIndex + 2 < CountDot) {
            double dist12;
            double dist23;
            //赋值最后的列表
            gLastDot[0] = oldLastDot;
            gLastDot[1] = lastDot;
            gLastDot[2] = dot;
            //calculate distance
            dist12 = getSqrt(gLastDot[1], gLastDot[0]);
            dist23 = getSqrt(gLastDot[2], gLastDot[1]);
            moveDotQueueDits.add(dist23);
            // This is the angle at the middle of the three dots in gLastDot. It is computed before
            // the checks below, which may overwrite dot's coordinates.
            double angleP = getAngleByThreeP();

            BLELogUtil.i("PenData","第四点开始  数据" + dot.Counter + " / dist12 = " + dist12 + " / dist23 = " + dist23 + " / isMoveCumulative = " + isMoveCumulative );

            // Slow-writing rule: when the fractional filter is off, a force-1 dot at the tail of a
            // short, slow run is pinned to the previous position so the stroke does not jump.
            if (//如果是龟速数据
                    ((dot.force == 1) && (Constants.isTurtleSpeedWrite == 1)) && (!isDrawStoke)) {
                //如果数量大于13，并且距离小于阈值，并且滑动平均小于阈值
                if ((moveDotQueueDits.size() > 13) &&
                        ((dist23) < (Constants.getXdistPerunit()))
                                && (getMoveDotQueueDits() < 0.9)
                ) {
                    BLELogUtil.e("计算Move", " 这种情况下不要up点 dist23 = " + dist23 + " / counter = " + dot.Counter);
                    dot.x = lastDot.x;
                    dot.fx = lastDot.fx;
                    dot.y = lastDot.y;
                    dot.fy = lastDot.fy;
                    dot.ab_x = lastDot.ab_x;
                    dot.ab_y = lastDot.ab_y;
                    // 抬笔笔画平滑
                } else if ((lastDot.force == 1) && (getAngleByThreeP() > 20) && (dist23 > 0.2) && dist23 < 3 && dist23 / dist12 >= 2) {
                    dot.x = lastDot.x;
                    dot.fx = lastDot.fx;
                    dot.y = lastDot.y;
                    dot.fy = lastDot.fy;
                    dot.ab_x = lastDot.ab_x;
                    dot.ab_y = lastDot.ab_y;
                    BLELogUtil.e("计算Move", "两个up点夹角不对  比值不对 getAngleByThreeP() = " + getAngleByThreeP() + " / dist23 = " + dist23 + " / dist12 = " + dist12);
                }
            }
            // isMoveCumulative lets exactly one dot through after a dot was dropped for a jump, so
            // a real fast move is not dropped twice in a row.
            if (isMoveCumulative) {
                isMoveCumulative = false;
            } else if (dist23 > gFlyDist * 5) {
                BLELogUtil.e("计算Move", " lastDot.Counter = " + lastDot.Counter + " / dist23 = " + dist23 + " / dot.Counter = " + dot.Counter);
                //距离过大，丢弃该点
                return;
            } else if ((dist12 < 0.1) && (dist23 > 0.8) && !isMoveCumulative) {
                if (angleP > 40) {
                    isMoveCumulative = true;
                    BLELogUtil.e("计算Move", " isMoveCumulative为false 非前三点 第四点距离第三点太远了 dist12 =  " + dist12 + " / dist23 = " + dist23 + " / dot.Counter = " + dot.Counter);
                    return;
                }
            } else if (dot.Counter > 1 && ((dot.Counter - lastDot.Counter) == 2) && (dist23 > 1) && isMoveCumulative) {
                BLELogUtil.e("计算Move", " 不是连续数据  lastDot.Counter = " + lastDot.Counter + " / dist23 = " + dist23 + " / dot.Counter = " + dot.Counter);
                isMoveCumulative = true;
                return;
            } else if ((dot.Counter == 1) && (lastDot.Counter == 246) && (dist23 > 1) && isMoveCumulative) {
                BLELogUtil.e("计算Move", " 不是连续数据  lastDot.Counter = " + lastDot.Counter + " / dist23 = " + dist23 + " / dot.Counter = " + dot.Counter);
                isMoveCumulative = true;
                return;
            } else if ((dot.Counter == 0) && (lastDot.Counter == 245) && (dist23 > 1) && isMoveCumulative) {
                BLELogUtil.e("计算Move", " 不是连续数据  lastDot.Counter = " + lastDot.Counter + " / dist23 = " + dist23 + " / dot.Counter = " + dot.Counter);
                isMoveCumulative = true;
                return;
            }
            //down数据之后的move数据
            setMoveDot(dot, isHave);
        }


    }

    private double getSqrt(Dot dot2, Dot dot1) {
        double dist23;
        if (dot1 == null || dot2 == null) {
            // A tiny non-zero value instead of 0 keeps the dist23 / dist12 ratio from dividing by
            // zero when a neighbour is missing.
            return 0.0001;
        }
        dist23 = Math.sqrt(((joiningTogether(dot2.x, dot2.fx) - joiningTogether(dot1.x, dot1.fx)) * (joiningTogether(dot2.x, dot2.fx) - joiningTogether(dot1.x, dot1.fx))
                + (joiningTogether(dot2.y, dot2.fy) - joiningTogether(dot1.y, dot1.fy)) * (joiningTogether(dot2.y, dot2.fy) - joiningTogether(dot1.y, dot1.fy))
        ));
        return dist23;
    }

    /**
     * 移动平均计算
     *
     * @return 移动平局的计算结果
     */
    private double getMoveDotQueueDits() {
        // This returns the sum, not the mean, of the last five distances. It needs at least five
        // entries, or get() goes below index 0.
        int index = moveDotQueueDits.size() - 1;
        double MoveDotQueueDit = 0;
        while (index >= moveDotQueueDits.size() - 5) {
            MoveDotQueueDit += (Double) moveDotQueueDits.get(index);
            index--;
        }
        return MoveDotQueueDit;
    }


    private void setUpDot(Dot dot, boolean isHave) {
        double dist = 0;
        double dist23;
        //计算是否能填补累计队列
        if (cumulativeDot.size() < 4){
            BLELogUtil.i(" 数量不够进入这里", "数量 = " + cumulativeDot.size());
            for (int i = 0; i < cumulativeDot.size(); i++)
            {
                if (i == 0){
                    setDownDot(cumulativeDot.get(0), isHave);
                }else{
                    setMoveDot(cumulativeDot.get(i), isHave);
                }
            }
        }
        // Pen up is only emitted when a stroke is open. A second up with no down is ignored.
        if (firstDot) {
            if (isSplitFiltration) {
                //如果工作过程中几个点都没写出来提笔
                if ((oldLastDot != null) && (lastDot != null)) {
                    //...........................计算优化........................START
                    gLastDot[0] = oldLastDot;
                    gLastDot[1] = lastDot;
                    gLastDot[2] = dot;
                    dist = getSqrt(gLastDot[1], gLastDot[0]);
                    dist23 = getSqrt(gLastDot[2], gLastDot[1]);
                    // A fy of 99 is treated as a marker dot, and the up dot takes the last
                    // position instead.
                    if ((dot.fy == 99)) {
                        dot.x = lastDot.x;
                        dot.fx = lastDot.fx;
                        dot.y = lastDot.y;
                        dot.fy = lastDot.fy;
                        dot.ab_x = lastDot.ab_x;
                        dot.ab_y = lastDot.ab_y;
                    } else if (
                            //如果是龟速数据并且是写出来的数据
                            (moveDotQueueDits.size() > 13) && (Constants.isTurtleSpeedWrite == 1) && (getMoveDotQueueDits() < 1.5)) {
                        dot.x = lastDot.x;
                        dot.fx = lastDot.fx;
                        dot.y = lastDot.y;
                        dot.fy = lastDot.fy;
                        dot.ab_x = lastDot.ab_x;
                        dot.ab_y = lastDot.ab_y;
                        BLELogUtil.e("计算Move", " up中  --- > 这种情况下不要up点 dist23 = " + dist23 + " / counter = " + dot.Counter);
                    } else if ((gLastDot[1].force == 1) && (getAngleByThreeP() > 25 || dist23 > gFlyDist) && (dist23 < 0.25)) {
                        BLELogUtil.e("计算Move", " up点的距离 getAngleByThreeP() = " + getAngleByThreeP() + " / dist23 = " + dist23);
                        dot.x = lastDot.x;
                        dot.fx = lastDot.fx;
                        dot.y = lastDot.y;
                        dot.fy = lastDot.fy;
                        dot.ab_x = lastDot.ab_x;
                        dot.ab_y = lastDot.ab_y;
                    }
                    //...........................计算优化........................END1
                }

                // The stroke flag is reset before sending, so the next positive-force dot starts a
                // new down.
                firstDot = false;
                dot.type = Dot.DotType.PEN_UP;
                lastDot = dot;

                sendCountPointDot(dot, isHave);

            } else {
                firstDot = false;
                dot.type = Dot.DotType.PEN_UP;
                lastDot = dot;

                sendPointDot(dot, isHave);
            }
        }
    }

    private void setMoveDot(Dot dot, boolean isHave) {
        //判断是否页码和BookID相等
        if (gCurPageID == dot.PageID && gCurBookID == dot.BookID) {
            gCurBookID = dot.BookID;
            gCurPageID = dot.PageID;
            dot.type = Dot.DotType.PEN_MOVE;
            //计算两点之间的距离
            lastDistence = Math.max(Math.abs((dot.x + dot.fx / 100) - (lastDot.x + lastDot.fx / 100)), Math.abs((dot.y + dot.fy / 100) - (lastDot.y + lastDot.fy / 100))) + 1;
            //点的fy过滤掉,如果没有可以保留切割的左点,判断是否是切割点
            if ((dot.fy == 99) && isSplitFiltration) {
            } else {
                // oldLastDot and lastDot must advance together. They are the first two points of
                // the three-point checks.
                oldLastDot = lastDot;
                lastDot = dot;
                // Trims the oldest distance so the list stays near 20 entries. The adding happens
                // in optimizationMoveDot.
                if (moveDotQueueDits.size() >= 20) {
                    moveDotQueueDits.remove(0);
                }
                if (isSplitFiltration) {
                    sendCountPointDot(dot, isHave);
                } else {
                    sendPointDot(dot, isHave);
                }
            }
        }
    }

    private void setDownDot(Dot dot, boolean isHave) {
        // Sets firstDot and the stroke's book and page. Later moves are compared against these.
        firstDot = true;
        gCurBookID = dot.BookID;
        gCurPageID = dot.PageID;
        dot.type = Dot.DotType.PEN_DOWN;
        lastDot = dot;
        lastDistence = 1;
        if (isSplitFiltration) {
            sendCountPointDot(dot, isHave);
        } else {
            sendPointDot(dot, isHave);
        }
    }

}
