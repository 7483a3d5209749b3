/*
 * Lays out up to four selected bubbles on a circle by computing target positions for them, and
 * keeps which bubble holds which slot, plus their circular order, between layouts. A layout first
 * resets each bubble's target to its current position. It then picks slots 0 and 1 and puts them
 * at opposite ends of a diameter, turned to match the direction between their geographic locations
 * when both have one. Next it places a third slot, and finally inserts a fourth between two
 * neighbours. Because the slot fields and mBubblesInCircle persist, later layouts reuse earlier
 * picks and order, and SavedState stores them as indices into the manager's bubble list.
 */
package travel.ozon.mobile.view.start.segments;

import android.graphics.Matrix;
import android.graphics.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.utils.MathUtils;
import travel.ozon.mobile.utils.Vector2;

/**
 * State lives only in the slot fields and mBubblesInCircle, which each layout reads and updates;
 * the code writes bubble targets through setTargetPos and never their positions.
 */
class DirectiveBubbles {

    /**
     * Slots 0 and 1 are the diameter pair, slot 2 is the third placed bubble, and slot 3 is the
     * one inserted between two neighbours; when a bubble moves into slot 0, 1 or 2, the code
     * clears whichever later slot held it.
     */
    private Bubble mBubble0, mBubble1, mBubble2, mBubble3;
    /**
     * Circular order after an insertion, stored as start, inserted bubble, end, remaining bubble;
     * the non-increment layout reads slot 3's neighbours from it.
     */
    private List<Bubble> mBubblesInCircle = new ArrayList<Bubble>(4);

    /**
     * After this, the next layout picks every slot afresh from the bubble list.
     */
    void clear() {
        mBubble0 = mBubble1 = mBubble2 = mBubble3 = null;
        mBubblesInCircle.clear();
    }

    /**
     * Because the checks are chained with else, only the first matching slot is cleared; the
     * bubble is also dropped from the circular order.
     */
    void removeBubble(Bubble bubble) {
        if (bubble == mBubble0) {
            mBubble0 = null;
        } else if (bubble == mBubble1) {
            mBubble1 = null;
        } else if (bubble == mBubble2) {
            mBubble2 = null;
        } else if (bubble == mBubble3) {
            mBubble3 = null;
        }
        for (Bubble bubbleInCircle : mBubblesInCircle) {
            if (bubble == bubbleInCircle) {
                // The loop breaks right after removing, so the for-each iterator is never advanced
                // over the changed list, which would throw ConcurrentModificationException.
                mBubblesInCircle.remove(bubble);
                break;
            }
        }
    }

    /**
     * Counts the circular order, not the slots: it is zero after clear until a layout with at
     * least four bubbles runs the increment step, which fills four entries, or a restore fills it.
     */
    public int getDirectiveBubblesCount() {
        return mBubblesInCircle.size();
    }


    /**
     * Lays out without a continued bubble; with increment false and four or more bubbles, slot 3
     * is placed between its neighbours in mBubblesInCircle, so that order must already contain
     * mBubble3.
     */
    void updateBubblesTargetPositions(boolean increment, Point circlePos, int circleRadius, List<Bubble> allBubbles) {
        updateBubblesTargetPositions(increment, null, circlePos, circleRadius, allBubbles);
    }

    /**
     * With more than three bubbles, an increment pass first makes continued slot 3 and rebuilds
     * the circular order, then a non-increment pass lays everything out again from that order. The
     * first pass's targets are discarded because the second pass resets them to current positions;
     * only its slot and order changes carry over.
     */
    void updateBubblesTargetPositions(Bubble continued, Point circlePos, int circleRadius, List<Bubble> allBubbles) {
        boolean firstArc = allBubbles.size() > 3;
        if (firstArc) {
            updateBubblesTargetPositions(true, continued, circlePos, circleRadius, allBubbles);
        }
        updateBubblesTargetPositions(false, null, circlePos, circleRadius, allBubbles);
    }

    /**
     * Shared layout: one bubble goes to the centre, while two or more get the diameter pair,
     * followed by a third and fourth slot when the list is that long. An empty list changes
     * nothing.
     */
    private void updateBubblesTargetPositions(boolean increment, Bubble continued, Point circlePos, int circleRadius, List<Bubble> allBubbles) {
        if (allBubbles.size() == 1) {
            allBubbles.get(0).setTargetPos(circlePos.x, circlePos.y);
        } else if (allBubbles.size() > 1) {
            //reset applied rotations
            for (Bubble bubble : allBubbles) {
                // Starting from current positions discards rotations from an earlier layout, so
                // repeated calls don't pile them up; dispose2BubblesInCircle also reads these
                // targets for the pair's starting direction.
                bubble.setTargetPos(bubble.getPos().x, bubble.getPos().y);
            }

            // Fills or repairs slots 0 and 1 first, because every step below dereferences both of
            // them.
            findFirst2DirectiveBubbles(allBubbles, continued);

            if (mBubble0.getLocation() != null && mBubble1.getLocation() != null) {
                double lat0 = mBubble0.getLocation().getLatitude();
                double lon0 = mBubble0.getLocation().getLongitude();
                double lat1 = mBubble1.getLocation().getLatitude();
                double lon1 = mBubble1.getLocation().getLongitude();

                double deltaLongitude0and1 = lon1 - lon0;
                double deltaLatitude = lat1 - lat0;

                // Identical locations give no direction, so the pair falls back to the default
                // angle, the same as bubbles without locations.
                boolean bubblesSamePosition = deltaLongitude0and1 == 0 && deltaLatitude == 0;

                if (bubblesSamePosition) {
                    dispose2BubblesInCircle(circlePos, circleRadius, null);
                } else {
                    // Screen y grows downward while latitude grows northward, so the atan2 angle
                    // is negated. Example: both deltas +1 give atan2 45° and a wanted angle of
                    // -45°, which points up and right on screen.
                    float angle0And1 = -(float) Math.toDegrees(Math.atan2(deltaLatitude, deltaLongitude0and1));
                    dispose2BubblesInCircle(circlePos, circleRadius, angle0And1);
                }
            } else {
                dispose2BubblesInCircle(circlePos, circleRadius, null);
            }


            //apply rotation to #2 bubble
            if (allBubbles.size() > 2) {
                // Runs after the pair is placed, because the third slot turns slots 0 and 1 away
                // from the diameter.
                applyThirdBubble(circlePos, continued, allBubbles);
            }
            if (allBubbles.size() > 3) {
                // Choosing the edge for slot 3 needs the targets of all three earlier slots.
                applyFourthBubble(increment, continued, circlePos, allBubbles);
            }
        }
    }

    /**
     * Places slots 0 and 1 one radius from the centre on opposite sides, along their current
     * 0-to-1 direction, then rotates every filled slot about the centre so that direction becomes
     * angleShouldBeDeg.
     */
    private void dispose2BubblesInCircle(Point circlePos, int circleRadius, Float angleShouldBeDeg) {
        Point pos0 = mBubble0.getTargetPos();
        Point pos1 = mBubble1.getTargetPos();
        int vec0to1x = pos1.x - pos0.x;
        int vec0to1y = pos1.y - pos0.y;

        if (angleShouldBeDeg == null) {
            Vector2 vec0to1 = new Vector2(vec0to1x, vec0to1y);
            Vector2 x1y1 = new Vector2(1, 1);
            float angle0To1ToX1Y1 = vec0to1.len() == 0 ? 0 : MathUtils.getAngleInDeg(vec0to1, x1y1);
            // Without a wanted angle, the pair is turned to 45° or -135°, depending on whether
            // MathUtils.getAngleInDeg against (1, 1) is below 90°; a zero-length vector skips the
            // call and counts as 0°, giving 45°.
            angleShouldBeDeg = angle0To1ToX1Y1 < 90 ? 45f : -135f;
        }

        // Current direction of the pair in screen degrees; the rotation applied below is wanted
        // minus current, so wanted 45° with current 0° rotates by 45°.
        float angleActual = (vec0to1x == 0 && vec0to1y == 0) ? 0 : (float) Math.toDegrees(Math.atan2(vec0to1y, vec0to1x));

        double distance0to1 = Math.sqrt(vec0to1x * vec0to1x + vec0to1y * vec0to1y);
        // Scales the 0-to-1 vector to the radius. Example: vector (30, 40) has distance 50, so
        // with radius 100 it becomes (60, 80), and slot 0 lands at centre minus (60, 80) while
        // slot 1 lands at centre plus (60, 80). Coincident bubbles use (radius, 0) instead.
        int newVec0to1x = distance0to1 == 0 ? circleRadius : (int) ((vec0to1x * circleRadius) / (distance0to1));
        int newVec0to1y = distance0to1 == 0 ? 0 : (int) ((vec0to1y * circleRadius) / (distance0to1));

        mBubble0.setTargetPos(circlePos.x - newVec0to1x, circlePos.y - newVec0to1y);
        mBubble1.setTargetPos(circlePos.x + newVec0to1x, circlePos.y + newVec0to1y);

        rotateBubbles(circlePos, angleShouldBeDeg - angleActual);
    }

    /**
     * Rotates the target of every non-null slot, including slots 2 and 3 that may still hold reset
     * targets, by the given degrees about the centre; results are truncated to int.
     */
    private void rotateBubbles(Point circlePos, float angelToApplyDeg) {
        Matrix matrix = new Matrix();
        final float[] fVector = new float[2];

        // A rotation about circlePos; mapPoints transforms fVector in place.
        matrix.postRotate(angelToApplyDeg, circlePos.x, circlePos.y);

        Bubble[] allBubbles = new Bubble[]{mBubble0, mBubble1, mBubble2, mBubble3};
        for (Bubble bubble : allBubbles) {
            if (bubble != null) {
                fVector[0] = bubble.getTargetPos().x;
                fVector[1] = bubble.getTargetPos().y;
                matrix.mapPoints(fVector);

                bubble.setTargetPos((int) fVector[0], (int) fVector[1]);
            }
        }
    }

    /**
     * Clears slot 2 or 3 when it holds the bubble about to move into slot 0 or 1.
     */
    private void resetOtherBubblesWhenEquals(Bubble bubble) {
        if (bubble == mBubble2) {
            mBubble2 = null;
        } else if (bubble == mBubble3) {
            mBubble3 = null;
        }
    }


    /**
     * Fills an empty slot 0 or 1 with the first list bubble that is neither continued nor the
     * other slot, then swaps in bubbles with a location for any of the two that lack one. Example:
     * if slot 0 has no location and slot 1 has one, countToPick is 1 and the first located spare
     * bubble becomes slot 0; if none exists, slot 0 stays.
     */
    private void findFirst2DirectiveBubbles(List<Bubble> allBubbles, Bubble continued) {
        //Заполняем позиции директивных пузырей
        if (mBubble0 == null) {
            for (Bubble bubble : allBubbles) {
                if (bubble == mBubble1 || bubble == continued) {
                    continue;
                }
                //reset other possible bubble plans
                resetOtherBubblesWhenEquals(bubble);
                mBubble0 = bubble;
                break;
            }
        }
        if (mBubble1 == null) {
            for (Bubble bubble : allBubbles) {
                if (bubble == mBubble0 || bubble == continued) {
                    continue;
                }
                resetOtherBubblesWhenEquals(bubble);
                mBubble1 = bubble;
                break;
            }
        }
        boolean location0hasChanged = mBubble0.getLocation() == null;
        boolean location1hasChanged = mBubble1.getLocation() == null;
        if (location0hasChanged || location1hasChanged) {
            int countToPick = 0;
            if (location0hasChanged) {
                countToPick++;
            }
            if (location1hasChanged) {
                countToPick++;
            }
            // Located replacements in list order: the first goes to slot 0 if it needs one, and
            // the next goes to slot 1.
            List<Bubble> hasLoadElse = new ArrayList<Bubble>(2);
            for (Bubble bubble0 : allBubbles) {
                if (countToPick == 0) {
                    break;
                }
                if (bubble0.getLocation() != null && bubble0 != mBubble0 && bubble0 != mBubble1 && bubble0 != continued) {
                    // Every bubble collected here is used, since countToPick equals the number of
                    // slots that need one.
                    resetOtherBubblesWhenEquals(bubble0);
                    hasLoadElse.add(bubble0);
                    countToPick--;
                }
            }
            if (location0hasChanged && hasLoadElse.size() > 0) {
                mBubble0 = hasLoadElse.remove(0);
            }
            if (location1hasChanged && hasLoadElse.size() > 0) {
                mBubble1 = hasLoadElse.remove(0);
            }
        }
    }

    /**
     * Picks slot 2 if it is empty or has no location, preferring a located bubble. It then turns
     * the pair 30° in opposite directions about the centre and places slot 2, with the direction
     * chosen by which side of the 0-to-1 line slot 2 lies on.
     */
    private void applyThirdBubble(Point circlePos, Bubble continued, List<Bubble> allBubbles) {
        if (mBubble2 == null || mBubble2.getLocation() == null) {
            mBubble2 = null;
            for (Bubble bubble : allBubbles) {
                if (bubble == mBubble0 || bubble == mBubble1 || bubble == continued || bubble.getLocation() == null) {
                    continue;
                }
                //reset other possible bubble plans
                if (bubble == mBubble3) {
                    mBubble3 = null;
                }
                mBubble2 = bubble;
                break;
            }
            // When no other bubble has a location, falls back to any bubble outside slots 0 and 1
            // and not continued.
            if (mBubble2 == null) {
                for (Bubble bubble : allBubbles) {
                    if (bubble == mBubble0 || bubble == mBubble1 || bubble == continued) {
                        continue;
                    }
                    if (bubble == mBubble3) {
                        mBubble3 = null;
                    }
                    mBubble2 = bubble;
                    break;
                }
            }
        }

        final float[] fVector = new float[2];

        Point pos0 = mBubble0.getTargetPos();
        Point pos1 = mBubble1.getTargetPos();
        Vector2 vec0to1 = new Vector2(pos1.x - pos0.x, pos1.y - pos0.y);
        Vector2 vec0to2;

        if (mBubble2.getLocation() != null && mBubble0.getLocation() != null) {
            double lat2 = mBubble2.getLocation().getLatitude();
            double lon2 = mBubble2.getLocation().getLongitude();
            double lat0 = mBubble0.getLocation().getLatitude();
            double lon0 = mBubble0.getLocation().getLongitude();
            float deltaLon0To2 = (float) (lon2 - lon0);
            float deltaLat0to2 = (float) (lat2 - lat0);
            // Latitude is negated to match screen y; only the sign of the cross product below is
            // used, so degrees compared against pixels still give the correct side.
            vec0to2 = new Vector2(deltaLon0To2, -deltaLat0to2);
        } else {
            Point pos2 = mBubble2.getTargetPos();
            vec0to2 = new Vector2(pos2.x - pos0.x, pos2.y - pos0.y);
        }

        float crossSign = -vec0to2.cross(vec0to1);
        // Collinear vectors, with a cross product of zero, fall into the positive 30° case.
        float angleToApplyDeg = (crossSign <= 0) ? 30 : -30;


        Matrix matrix = new Matrix();

        // postRotate accumulates on one matrix: with 30° it holds 30° for slot 1, then 30 - 60 =
        // -30° for slot 0, then -30 + 150 = 120° for slot 2, which is mapped from pos0; with -30°
        // every sign flips.
        matrix.postRotate(angleToApplyDeg, circlePos.x, circlePos.y);
        fVector[0] = pos1.x;
        fVector[1] = pos1.y;
        matrix.mapPoints(fVector);
        mBubble1.setTargetPos((int) fVector[0], (int) fVector[1]);

        matrix.postRotate(-angleToApplyDeg * 2, circlePos.x, circlePos.y);
        fVector[0] = pos0.x;
        fVector[1] = pos0.y;
        matrix.mapPoints(fVector);
        mBubble0.setTargetPos((int) fVector[0], (int) fVector[1]);

        int multiplier = angleToApplyDeg > 0 ? 150 : -150;
        matrix.postRotate(multiplier, circlePos.x, circlePos.y);
        fVector[0] = pos0.x;
        fVector[1] = pos0.y;
        matrix.mapPoints(fVector);
        mBubble2.setTargetPos((int) fVector[0], (int) fVector[1]);
    }

    /**
     * Turns the end neighbour by ±30° and the start neighbour by the opposite angle about the
     * centre, then writes slot 3, not a parameter, from pos0 through the accumulated matrix: with
     * 30° the matrix holds 30°, then -30°, then -30 + 120 = 90°.
     */
    private void setFourthBubbleTargetPos(Point circlePos, Bubble bubble0, Bubble bubble1) {
        Point pos0 = bubble0.getTargetPos();
        Point pos1 = bubble1.getTargetPos();
        int deltaX = pos1.x - pos0.x;
        int deltaY = pos1.y - pos0.y;

        Vector2 circle2point0 = new Vector2(circlePos.x, circlePos.y);
        // Vector from the centre to the midpoint of the two neighbours; the sign of its cross with
        // the centre-to-end vector picks the turning direction.
        Vector2 vec2bubble3 = new Vector2(deltaX, deltaY).mul(0.5f).add(pos0).sub(circle2point0);
        Vector2 vec2bubble1 = new Vector2(bubble1.getTargetPos().x - circlePos.x, bubble1.getTargetPos().y - circlePos.y);
        float crossSign = -vec2bubble3.cross(vec2bubble1);
        float angleToApply = (crossSign <= 0) ? 30 : -30;


        Matrix matrix = new Matrix();
        final float[] fVector = new float[2];

        matrix.postRotate(angleToApply, circlePos.x, circlePos.y);
        fVector[0] = pos1.x;
        fVector[1] = pos1.y;
        matrix.mapPoints(fVector);
        bubble1.setTargetPos((int) fVector[0], (int) fVector[1]);

        matrix.postRotate(-angleToApply * 2, circlePos.x, circlePos.y);
        fVector[0] = pos0.x;
        fVector[1] = pos0.y;
        matrix.mapPoints(fVector);
        bubble0.setTargetPos((int) fVector[0], (int) fVector[1]);

        int multiplier = angleToApply > 0 ? 120 : -120;
        matrix.postRotate(multiplier, circlePos.x, circlePos.y);
        fVector[0] = pos0.x;
        fVector[1] = pos0.y;
        matrix.mapPoints(fVector);
        mBubble3.setTargetPos((int) fVector[0], (int) fVector[1]);

    }

    /**
     * Chooses slot 3, then the two bubbles it goes between. The increment path decides that pair
     * and rewrites the circular order, while the non-increment path takes slot 3's neighbours from
     * the stored order; either way setFourthBubbleTargetPos places it.
     */
    private void applyFourthBubble(boolean increment, Bubble continued, Point circlePos, List<Bubble> allBubbles) {
        //порядок новых вершин
        if (continued == null) {
            // Without continued, an existing slot 3 is kept, or else the first bubble outside
            // slots 0 to 2 is taken; a given continued always becomes slot 3.
            if (mBubble3 == null) {
                for (Bubble bubble : allBubbles) {
                    if (bubble == mBubble0 || bubble == mBubble1 || bubble == mBubble2) {
                        continue;
                    }
                    mBubble3 = bubble;
                    break;
                }
            }
        } else {
            mBubble3 = continued;
        }
        Bubble startBubble;
        Bubble endBubble = null;
        if (increment) {
            if (continued == null) {
                Point pos0 = mBubble0.getTargetPos();
                Point pos1 = mBubble1.getTargetPos();
                Point pos2 = mBubble2.getTargetPos();
                Point pos3 = mBubble3.getTargetPos();

                Vector2 vec3to0 = new Vector2(pos0.x - pos3.x, pos0.y - pos3.y);
                Vector2 vec0to1 = new Vector2(pos1.x - pos0.x, pos1.y - pos0.y);
                // Each flag tells which side of one edge of triangle 0-1-2 slot 3's target lies
                // on, using the vector from slot 3 to the edge's start crossed with the edge.
                float cross0to1 = -vec3to0.cross(vec0to1);
                boolean clockwise01 = cross0to1 >= 0;


                Vector2 vec3to1 = new Vector2(pos1.x - pos3.x, pos1.y - pos3.y);
                Vector2 vec1to2 = new Vector2(pos2.x - pos1.x, pos2.y - pos1.y);
                float cross1to2 = -vec3to1.cross(vec1to2);
                boolean clockwise12 = cross1to2 >= 0;


                Vector2 vec3to2 = new Vector2(pos2.x - pos3.x, pos2.y - pos3.y);
                Vector2 vec2to0 = new Vector2(pos0.x - pos2.x, pos0.y - pos2.y);
                float cross2to0 = -vec3to2.cross(vec2to0);
                boolean clockwise20 = cross2to0 >= 0;

                if (clockwise01 == clockwise12 && clockwise12 == clockwise20) {
                    // the new bubble lies inside the triangle: insert it into the edge it sees under the widest angle
                    Vector2 vecOne0toCircle = new Vector2(pos0.x - pos3.x, pos0.y - pos3.y);
                    Vector2 vecOne1toCircle = new Vector2(pos1.x - pos3.x, pos1.y - pos3.y);
                    Vector2 vecOne2toCircle = new Vector2(pos2.x - pos3.x, pos2.y - pos3.y);

                    // Angles at slot 3 toward each pair of corners; the widest decides the edge,
                    // and ties fall through to edge 2-0.
                    float oneRotatedAngleRad01 = MathUtils.getAngleInRads(vecOne0toCircle, vecOne1toCircle);
                    float oneRotatedAngleRad12 = MathUtils.getAngleInRads(vecOne1toCircle, vecOne2toCircle);
                    float oneRotatedAngleRad20 = MathUtils.getAngleInRads(vecOne2toCircle, vecOne0toCircle);
                    if (oneRotatedAngleRad01 > oneRotatedAngleRad12 && oneRotatedAngleRad01 > oneRotatedAngleRad20) {
                        startBubble = mBubble0;
                        endBubble = mBubble1;
                    } else if (oneRotatedAngleRad12 > oneRotatedAngleRad01 && oneRotatedAngleRad12 > oneRotatedAngleRad20) {
                        startBubble = mBubble1;
                        endBubble = mBubble2;
                    } else {
                        startBubble = mBubble2;
                        endBubble = mBubble0;
                    }
                } else {
                    // Outside the triangle, the edge whose flag disagrees with the other two is
                    // chosen. Example: clockwise01 false with the other two true gives two
                    // positives, so negative is false and edge 0-1 is chosen.
                    int countPositive = 0, countNegative = 0;
                    if (clockwise01) {
                        countPositive++;
                    } else {
                        countNegative++;
                    }
                    if (clockwise12) {
                        countPositive++;
                    } else {
                        countNegative++;
                    }
                    if (clockwise20) {
                        countPositive++;
                    } else {
                        countNegative++;
                    }
                    boolean negative = countPositive < countNegative;
                    if (clockwise01 == negative) {
                        startBubble = mBubble0;
                        endBubble = mBubble1;
                    } else if (clockwise12 == negative) {
                        startBubble = mBubble1;
                        endBubble = mBubble2;
                    } else {
                        startBubble = mBubble2;
                        endBubble = mBubble0;
                    }
                }
                // When ArcsManager reports an arc between the chosen pair, the pair is rebuilt
                // around the first bubble that is neither slot 3 nor on that arc. It becomes that
                // bubble and the arc's start if the arc's end connects to it, and otherwise the
                // arc's end and that bubble.
                Arc oneOrigin = ArcsManager.connected(startBubble, endBubble);
                if (oneOrigin != null) {
                    Bubble bubble3 = null;
                    for (Bubble bub : allBubbles) {
                        if (bub == mBubble3 || bub == oneOrigin.getStartBubble() || bub == oneOrigin.getEndBubble()) {
                            continue;
                        }
                        bubble3 = bub;
                        break;
                    }
                    Arc twoToThereArc = ArcsManager.connected(oneOrigin.getEndBubble(), bubble3);
                    if (twoToThereArc != null) {
                        startBubble = bubble3;
                        endBubble = oneOrigin.getStartBubble();
                    } else {
                        startBubble = oneOrigin.getEndBubble();
                        endBubble = bubble3;
                    }
                }
            } else {
                // With continued, its incoming arc must exist; the pair starts at that arc's start
                // bubble, and the end is found by walking incoming arcs back from there.
                startBubble = continued.getIncomingArc().getStartBubble();
                Arc twoToOneArc = startBubble.getIncomingArc();
                // With no arc into the start, the end is whichever of the first two remaining
                // bubbles has its target nearer to continued's target by squared distance; a tie
                // takes the second one.
                if (twoToOneArc == null) {
                    List<Bubble> theOthersBubble = new ArrayList<Bubble>(2);
                    for (Bubble other : allBubbles) {
                        if (other == continued || other == startBubble || theOthersBubble.contains(other)) {
                            continue;
                        }
                        theOthersBubble.add(other);
                    }
                    //TODO: если одинаково близко - выбирать можно любой
                    double distancePositionFromTheOthers1to2 = MathUtils.distanceSquared(theOthersBubble.get(0).getTargetPos().x, theOthersBubble.get(0).getTargetPos().y, continued.getTargetPos().x, continued.getTargetPos().y);
                    double distancePositionFromTheOthers2to2 = MathUtils.distanceSquared(theOthersBubble.get(1).getTargetPos().x, theOthersBubble.get(1).getTargetPos().y, continued.getTargetPos().x, continued.getTargetPos().y);

                    if (distancePositionFromTheOthers1to2 < distancePositionFromTheOthers2to2) {
                        endBubble = theOthersBubble.get(0);
                    } else {
                        endBubble = theOthersBubble.get(1);
                    }
                } else {
                    Bubble backOne = twoToOneArc.getStartBubble();
                    Arc backOneIncomeArc = backOne.getIncomingArc();
                    // When the walk stops two steps back, the end is the first bubble that is
                    // neither continued, the start nor the bubble before the start; otherwise the
                    // end is the bubble three incoming arcs back from continued.
                    if (backOneIncomeArc == null) {
                        for (Bubble bub : allBubbles) {
                            if (bub == continued || bub == startBubble || bub == startBubble.getIncomingArc().getStartBubble()) {
                                continue;
                            }
                            endBubble = bub;
                            break;
                        }
                    } else {
                        Bubble backTwo = backOneIncomeArc.getStartBubble();
                        endBubble = backTwo;
                    }
                }
            }
            // The order is rebuilt as start, slot 3, end, then one leftover bubble; with more than
            // four bubbles, only the first leftover in list order is kept.
            mBubblesInCircle.clear();
            mBubblesInCircle.add(startBubble);
            mBubblesInCircle.add(mBubble3);
            mBubblesInCircle.add(endBubble);
            Bubble otherBubble = null;
            for (Bubble direct0 : allBubbles) {
                if (direct0 == mBubble3 || direct0 == startBubble || direct0 == endBubble) {
                    continue;
                }
                otherBubble = direct0;
                break;
            }
            mBubblesInCircle.add(otherBubble);
        } else {
            // Looks up slot 3 in the stored order and takes its neighbours, wrapping at both ends.
            // Example: with order [A, D, B, C] and slot 3 = D at index 1, start is A and end is B;
            // at index 0 the start is the last entry.
            int oldIndex;
            for (oldIndex = 0; oldIndex < mBubblesInCircle.size(); oldIndex++) {
                Bubble bubble = mBubblesInCircle.get(oldIndex);
                if (mBubble3 == bubble) {
                    break;
                }
            }
            if (oldIndex == 0) {
                startBubble = mBubblesInCircle.get(mBubblesInCircle.size() - 1);
                endBubble = mBubblesInCircle.get(1);
            } else if (oldIndex == mBubblesInCircle.size() - 1) {
                startBubble = mBubblesInCircle.get(mBubblesInCircle.size() - 2);
                endBubble = mBubblesInCircle.get(0);
            } else {
                startBubble = mBubblesInCircle.get(oldIndex - 1);
                endBubble = mBubblesInCircle.get(oldIndex + 1);
            }
        }
        setFourthBubbleTargetPos(circlePos, startBubble, endBubble);
    }

    /**
     * Rebuilds slots and order from indices into bubblesManager's list, with -1 meaning an empty
     * slot; that list must be in the same order as when the state was saved, or different bubbles
     * are picked.
     */
    void restoreFromSavedState(BubblesManager bubblesManager, DirectiveBubbles.SavedState directiveBubbles) {
        mBubble0 = directiveBubbles.bubble0Pos == -1 ? null : bubblesManager.getBubbles().get(directiveBubbles.bubble0Pos);
        mBubble1 = directiveBubbles.bubble1Pos == -1 ? null : bubblesManager.getBubbles().get(directiveBubbles.bubble1Pos);
        mBubble2 = directiveBubbles.bubble2Pos == -1 ? null : bubblesManager.getBubbles().get(directiveBubbles.bubble2Pos);
        mBubble3 = directiveBubbles.bubble3Pos == -1 ? null : bubblesManager.getBubbles().get(directiveBubbles.bubble3Pos);
        mBubblesInCircle.clear();
        for (int bubblesInCirclePos : directiveBubbles.bubblesInCircle) {
            mBubblesInCircle.add(bubblesManager.getBubbles().get(bubblesInCirclePos));
        }
    }

    /**
     * Lists the filled slots in slot order, separated by "; ".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (mBubble0 != null) {
            sb.append(mBubble0.toString()).append("; ");
        }
        if (mBubble1 != null) {
            sb.append(mBubble1.toString()).append("; ");
        }
        if (mBubble2 != null) {
            sb.append(mBubble2.toString()).append("; ");
        }
        if (mBubble3 != null) {
            sb.append(mBubble3.toString());
        }
        return sb.toString();
    }

    /**
     * Serializable snapshot that holds indices into the manager's bubble list in place of Bubble
     * references; restoreFromSavedState maps them back.
     */
    static class SavedState implements Serializable {
        private final int bubble0Pos, bubble1Pos, bubble2Pos, bubble3Pos;
        private final List<Integer> bubblesInCircle = new ArrayList<Integer>();

        SavedState(DirectiveBubbles directiveBubbles, BubblesManager bubblesManager) {
            // List.indexOf gives -1 for a bubble missing from the list, the same value used for an
            // empty slot, so restoring leaves that slot empty.
            bubble0Pos = directiveBubbles.mBubble0 == null ? -1 : bubblesManager.getBubbles().indexOf(directiveBubbles.mBubble0);
            bubble1Pos = directiveBubbles.mBubble1 == null ? -1 : bubblesManager.getBubbles().indexOf(directiveBubbles.mBubble1);
            bubble2Pos = directiveBubbles.mBubble2 == null ? -1 : bubblesManager.getBubbles().indexOf(directiveBubbles.mBubble2);
            bubble3Pos = directiveBubbles.mBubble3 == null ? -1 : bubblesManager.getBubbles().indexOf(directiveBubbles.mBubble3);
            // Entries are stored in the same circular order, so restoring keeps each bubble's
            // neighbours.
            for (Bubble bubble : directiveBubbles.mBubblesInCircle) {
                bubblesInCircle.add(bubblesManager.getBubbles().indexOf(bubble));
            }
        }
    }
}
