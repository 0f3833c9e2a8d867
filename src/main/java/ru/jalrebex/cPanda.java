/*
 * Simulates a panda that wishes for fruits and draws it on an Android canvas. The host calls Init
 * and setRect first. It then calls Process once per frame to advance timers, satisfaction decay,
 * tears and the pulsing wish, and Draw to paint from the same fields. Eat and SetPointOfAttention
 * react to a dragged fruit by comparing it with the wishes array. Status ties it together: 1 while
 * playing, 0 once satisfaction runs out and tears fall, and 2 once it reaches 100; Process's
 * return value reports when those end states finish.
 */
package ru.jalrebex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

public class cPanda {

    /**
     * Rectangle the panda occupies, in canvas pixels; Eat tests drops against it with strict
     * bounds, and Draw fits the body, thought bubble and satisfaction bar inside it.
     */
    public int x1,x2,y1,y2;

    /**
     * Process keeps this in 0..100, though Eat can push it above 100 until the next Process clamps
     * it; SatisfactionSpeed is lost per second and SatisfactionEat is gained per wished fruit.
     */
    public double Satisfaction;
    public double SatisfactionSpeed;
    public double SatisfactionEat;

    private double mouthSpeed;

    /**
     * An AttentionX of 0 means no target, so Draw ignores a point that lies exactly at x=0.
     */
    public int AttentionX, AttentionY;

    public int WishesCount;
    /**
     * Static, so every panda shares the fruit count set by the most recent Init.
     */
    private static int FruitCount;

    private int DemoMode;
    private int ChildMode;
    private int SurvivalMode;

    private long prevTime;
    private long EatTime;
    private long finishTime;
    private long mouthTimeIndex;
    public int MouthStatus;
    private double mouthStatusTime;

    /**
     * 1 while playing, 0 after satisfaction hit 0, and 2 after it reached 100 outside survival
     * mode.
     */
    private int Status;

    private int EatFruit;

    private double thinkDelta;
    private double thinkTimeIndex;

    /**
     * Index of the wish slot currently pulsing, or -1; bigWishTime counts down to the next roll
     * while none pulses and holds the pulse phase while one does.
     */
    private int bigWish;
    private long bigWishTime;

    private float kPanda, kScreen;
    private Bitmap thinkArea, smallThink, tinyThink;

    /**
     * Fruit index per wish slot, -1 when empty; loops run to WishesCount, which must not exceed
     * these five slots.
     */
    public int[] wishes = new int[] {-1,-1,-1,-1,-1};
    /**
     * Set by setRect; Draw returns early until then, before touching the bubble bitmaps.
     */
    private int ReadyObj = 0;

    public void SetDemoMode() {
        DemoMode = 1;
    }

    public void SetChildMode() {
        ChildMode = 1;
    }

    public void SetSurvivalMode() {
        SurvivalMode = 1;
    }

    /**
     * Picks a random fruit that no slot currently wishes for. Each wish decrements its fruit's
     * count, so wished fruits go negative and unwished ones stay at 0. Max therefore stays 0, and
     * the loop keeps the highest random level among zero-count fruits; the start level of -0.01
     * lets the first candidate always win. Example: 4 fruits with wishes {1, 3} give counts
     * {0,-1,0,-1}, so fruit 0 or 2 is chosen. If every fruit is wished, -1 is returned.
     */
    private int AddWish() {
        int[] NewWishes = new int[FruitCount];
        int i;
        for(i=0;i<FruitCount;i++) {NewWishes[i]=0;}
        for(i=0;i<WishesCount;i++) {
            if (wishes[i]!=-1) {NewWishes[wishes[i]]--;}
        }
        int Max = 0;
        for(i=0;i<FruitCount;i++) {
            if (NewWishes[i] > Max) {Max = NewWishes[i];}
        }
        int Winner = -1;
        double WinnerLvl = -0.01f;
        for(i=0;i<FruitCount;i++) {
            if (NewWishes[i] == Max) {
                double NewLvl = Math.random();
                if (NewLvl > WinnerLvl) {
                    Winner = i;
                    WinnerLvl = NewLvl;
                }
            }
        }
        return Winner;
    }

    /**
     * Restarts the frame clock, so the next Process measures its delta from this call rather than
     * from the previous frame.
     */
    public void Pause() {
        prevTime = System.currentTimeMillis();
    }

    public int GetSatisfaction() {
        return (int) Satisfaction;
    }

    /**
     * False when crying outside child mode, or when finished at full satisfaction.
     */
    public boolean GetActive() {
        return !(((Status == 0) && (ChildMode == 0)) || (Status == 2));
    }

    /**
     * Returns 1 to continue, -1 once a non-child panda's crying delay has run out, and 2 once a
     * satisfied panda's delay has run out. Elapsed time comes from the wall clock.
     */
    public int Process() {
        long currTime = System.currentTimeMillis();
        long timeDelta = currTime - prevTime;
        prevTime = currTime;

        mouthTimeIndex += timeDelta;

        if (mouthStatusTime > 0) {
            mouthStatusTime -= timeDelta;
            if (mouthStatusTime <= 0) {
                mouthStatusTime = 0;
                MouthStatus = 5;
            }
        }

        if (Status == 0) {
            // finishTime is still 100 from Init when crying begins, so outside child mode Process
            // returns -1 about 100 ms later; child mode keeps the wishes so the panda can still be
            // fed.
            finishTime -= timeDelta;
            int i;
            if (ChildMode == 0) {
                for(i=0;i<WishesCount;i++) {
                    wishes[i] = -1;
                }
            }
            mouthSpeed = 3;
            if (Tears == null) {Tears = new Tear[10];}
            // Ten tear slots. An empty slot spawns a tear at its eye anchor, a live one moves and
            // falls, and an expired one is cleared and respawns on the next call, so tears keep
            // flowing. Odd slots get a negative dx.
            for(i=0;i<10;i++) {
                if (Tears[i] == null) {
                    Tears[i] = new Tear();
                    Tears[i].x = 0;
                    Tears[i].y = 0;
                    Tears[i].dx = Math.random() * 20 + 20;
                    if ((i % 2) == 1) {Tears[i].dx = -Tears[i].dx;}
                    // dy falls in (0, 20] and lifeTime in 1000..1999 ms.
                    Tears[i].dy = - Math.random() * 20 + 20;
                    Tears[i].lifeTime = 1000 + (long) (Math.random() * 1000);
                } else {
                    Tears[i].lifeTime -= timeDelta;
                    if (Tears[i].lifeTime > 0) {
                        Tears[i].x += Tears[i].dx * timeDelta / 1000;
                        Tears[i].y += Tears[i].dy * timeDelta / 1000;
                        // dy grows by 20 per second of elapsed time.
                        Tears[i].dy += timeDelta / 50f;
                        // atan gives -90..90 degrees from the slope; 270 is added for leftward
                        // tears and 90 for rightward ones.
                        Tears[i].angle = (int) ((Math.atan(Tears[i].dy / Tears[i].dx)) / Math.PI * 180);
                        if (Tears[i].dx < 0) {Tears[i].angle += 270;}
                        if (Tears[i].dx > 0) {Tears[i].angle += 90;}
                        // Shrinks from about 0.83 at a 2000 ms life to 0.5 at expiry.
                        Tears[i].scale = (float) (Tears[i].lifeTime + 3000) / 6000;
                    } else {
                        Tears[i] = null;
                    }
                }
            }
            // In child mode crying never ends the game; control falls through, so satisfaction
            // keeps decaying and wishes keep pulsing.
            if (ChildMode == 0) {
                if (finishTime < 0) { return -1;} else {return 1;}
            }
        }
        if (Status == 2) {
            finishTime -= timeDelta;
            for(int i=0;i<WishesCount;i++) {
                wishes[i] = -1;
            }
            if (finishTime < 0) { return 2;} else {return 1;}
        }
        EatTime -= timeDelta;
        // Example: SatisfactionSpeed 2 and a 500 ms frame lower Satisfaction by 1.
        Satisfaction -= SatisfactionSpeed * timeDelta / 1000;
        if (Satisfaction < 0) {
            Satisfaction = 0;
            Status = 0;
        }
        if (Satisfaction >= 100) {
            Satisfaction = 100;
            // In survival mode the value only caps at 100, and play continues.
            if (SurvivalMode == 0) {
                Status = 2;
                finishTime = 100;
            }
        }
        // Seconds, randomly slowed by up to 5% per frame, so the bubble's sine sway in Draw is
        // slightly irregular.
        thinkTimeIndex += timeDelta / 1000f * (1 - Math.random() * 0.05);
        thinkDelta = Math.sin(thinkTimeIndex);
        mouthTimeIndex += timeDelta;

        // Occasionally pick one wish to pulse as the "big" wish
        if (bigWish == -1) {
            bigWishTime -= timeDelta;
            if (bigWishTime < 0) {
                // Chance per roll is 0.1, or 0.2 with two wishes and 0.3 with three; a miss waits
                // another 4000 ms.
                float Chance = 0.1f;
                if (WishesCount == 2) {Chance = 0.2f;}
                if (WishesCount == 3) {Chance = 0.3f;}
                if (Math.random() > 1 - Chance) {
                    bigWish = (int) (Math.random() * WishesCount);
                    // The length is (k + 4) * 1000π with k in 0..11, a whole number of half
                    // periods, so sin(bigWishTime/1000) in Draw starts and ends near 0 and the
                    // icon returns to normal size. Since it drains four times faster, k = 0 lasts
                    // about 3.1 s.
                    bigWishTime = (int) ((int) (Math.random() * 12) * 1000 * Math.PI + 4000 * Math.PI);
                } else {
                    bigWishTime = 4000;
                }
            }
        } else {
            bigWishTime -= timeDelta * 4;
            if (bigWishTime < 0) {
                bigWish = -1;
            }
        }
        return 1;
    }

    /**
     * If Pic matches a wish, MouthStatus 7 makes Draw turn the hands toward the point.
     */
    public void SetPointOfAttention(int x, int y, int Pic) {
        if ((Status == 0) || (Status == 2)) {
            AttentionX = 0;
            AttentionY = 0;
        } else {
            AttentionX = x;
            AttentionY = y;

            for(int i=0;i<WishesCount;i++) {
                if (wishes[i] == Pic) {
                    MouthStatus = 7;
                }
            }
        }
    }

    public void AnimateNO() {
        MouthStatus = 6;
        mouthStatusTime = 2000;
    }

    /**
     * Draw shows Fruit for 2000 ms, unless an attention point cancels it.
     */
    public void AnimateEat(int Fruit) {
        EatTime = 2000;
        EatFruit = Fruit;
    }

    /**
     * Returns 0 when crying outside child mode or when the drop is outside the rectangle. Returns
     * 1 for a wished fruit, or for any inside drop in demo mode, which changes nothing else.
     * Otherwise returns -1 with the refusal animation. Only the first matching slot is cleared
     * when a fruit is wished twice.
     */
    public int Eat(int x, int y, int Fruit) {
        if ((Status == 0) && (ChildMode == 0)) {return 0;}
        MouthStatus = 5;
        AttentionX = 0;
        AttentionY = 0;

        if ((x > x1) && (y > y1) && (x < x2) && (y < y2)) {
            if (DemoMode == 1) {return 1;}
            for(int i=0;i<WishesCount;i++) {
                if (wishes[i] == Fruit) {
                    wishes[i] = -1;
                    Satisfaction += SatisfactionEat;
                    // Feeding a crying child-mode panda revives it: tears are dropped and the
                    // mouth returns to normal speed.
                    if ((ChildMode == 1) && (Status == 0)) {
                        Status = 1;
                        Tears = null;
                        mouthSpeed = 0.5d;
                    }
                    // Eating the pulsing wish doubles the gain and holds off the next pulse roll
                    // for 1000 ms.
                    if (bigWish == i) {
                        bigWish = -1;
                        bigWishTime = 1000;
                        Satisfaction += SatisfactionEat;
                    }
                    AnimateEat(Fruit);
                    return 1;
                }
            }
            AnimateNO();
            return -1;
        }
        return 0;
    }

    /**
     * bigWishTime is not set here, so on a fresh object the first Process already rolls for a
     * pulse.
     */
    public void Init(double Sfcn, double SfcnSpeed, int WC, int FruitC, double EatSat) {
        Satisfaction = Sfcn;
        SatisfactionSpeed = SfcnSpeed;
        SatisfactionEat = EatSat;
        prevTime = System.currentTimeMillis();
        WishesCount = WC;
        FruitCount = FruitC;
        thinkTimeIndex = 0;
        bigWish = -1;
        mouthTimeIndex = 0;
        mouthSpeed = 0.5d;
        MouthStatus = 5;
        AttentionX = 0;
        AttentionY = 0;
        Status = 1;
        finishTime = 100;
    }

    /**
     * The bubble is at most 200x100, no wider than the rectangle and no taller than a third of it,
     * then cut to a 2:1 shape. Example: 300x240 gives 200 by 80, then width 160; 150x600 gives 150
     * by 75. The smaller bubbles are a fifth by a third and a tenth by a fifth of that, and each
     * must come out at least 1 pixel for Bitmap.createScaledBitmap.
     */
    public void setRect(int cx1, int cy1, int cx2, int cy2, Bitmap think) {
        x1 = cx1; x2 = cx2; y1 = cy1; y2 = cy2;
        int dX = x2 - x1, dY = y2 - y1;
        int thinkWidth = 200;
        int thinkHeight = 100;
        if (thinkWidth > dX) {thinkWidth = dX;}
        if (thinkHeight > (dY/3)) {thinkHeight = (dY/3);}
        if (thinkWidth > (2*thinkHeight)) {thinkWidth = (2*thinkHeight);} else {thinkHeight = thinkWidth/2; }

        // Draw multiplies its layout offsets by this ratio of the think bitmap's width to 233.
        kScreen = think.getWidth()/233f;

        thinkArea = Bitmap.createScaledBitmap(think, thinkWidth, thinkHeight, true);
        smallThink = Bitmap.createScaledBitmap(think, thinkWidth/5, thinkHeight/3, true);
        tinyThink = Bitmap.createScaledBitmap(think, thinkWidth/10, thinkHeight/5, true);
        ReadyObj = 1;
    }

    class Tear {
        public double x,y,dx,dy;
        public double scale;
        public double angle;
        public long lifeTime;
    }

    private Tear[] Tears;

    /**
     * PandaParts by index: 0 body, 1 head, 2 an eye drawn twice, 3 and 4 hands, 5 to 8 mouth
     * strips chosen by MouthStatus with three frames stacked vertically, and 9 tear.
     */
    public void Draw(Canvas canvas, Bitmap[] Fruits, Bitmap[] PandaParts) {
        if (ReadyObj == 0) {return;}
        Paint mPaint1 = new Paint();
        mPaint1.setStyle(Paint.Style.FILL);
        mPaint1.setColor(Color.BLUE);

        // Example: a 1000 px canvas (RatioK 1800), a 600 px rectangle and a 250 px body give an
        // integer division result of 2, so kPanda = 2 / 1800 * 1000 ≈ 1.11.
        final float RatioK = (canvas.getHeight() > 900) ? 1800 : 1500;
        float kPanda = ((y2-y1)/PandaParts[0].getHeight()) / RatioK * canvas.getHeight();

        Matrix mBody = new Matrix();
        mBody.postScale(kPanda , kPanda);
        Matrix mHead = new Matrix();
        mHead.postScale(kPanda , kPanda);

        Matrix mLEye = new Matrix();
        mLEye.postScale(kPanda , kPanda);
        Matrix mREye = new Matrix();
        mREye.postScale(kPanda , kPanda);
        Matrix mLHand = new Matrix();
        mLHand.postScale(kPanda , kPanda);
        Matrix mRHand = new Matrix();
        mRHand.postScale(kPanda , kPanda);
        Matrix mMouth = new Matrix();
        mMouth.postScale(kPanda , kPanda);

        // The body's bottom sits 17 px above y2, leaving room for the satisfaction bar drawn from
        // y2-17 to y2-2.
        int bodyLeft = (int) ((x1 + x2) / 2 - (PandaParts[0].getWidth() / 2) * kPanda),
                bodyTop = (int) (y2 - PandaParts[0].getHeight() * kPanda - 17);
        int headLeft = (int) (bodyLeft + kScreen * kPanda * 15 * 2),
                headTop = (int) (bodyTop - (PandaParts[1].getHeight() - 50 * kScreen) * kPanda);

        mBody.postTranslate(bodyLeft, bodyTop);
        mHead.postTranslate(headLeft, headTop);

        int EyeDX = 0;
        int EyeDY = (int) (5 * kScreen * kPanda);
        int RHAngle = 125, LHAngle = 235;

        if (Status == 0) {
            MouthStatus = 8;
        }
        if (Status == 2) {
            MouthStatus = 7;
        }

        if (AttentionX != 0) {
            EatTime = 0;

            double EyePointX = headLeft + kScreen * kPanda;
            double EyePointY = headTop + kScreen * kPanda;
            // A unit vector from the target to the eye point, scaled to 14 units; subtracting it
            // below moves the eyes toward the target. If both differences are 0, the division
            // gives NaN and the int cast yields 0.
            double EDX = EyePointX - AttentionX, EDY = EyePointY - AttentionY;
            double EDL = Math.sqrt(EDX * EDX + EDY*EDY);

            EyeDX = (int) (14 * EDX / EDL * kScreen * kPanda);
            EyeDY = (int) (14 * EDY / EDL * kScreen * kPanda);

            // Angles are clockwise degrees from straight up, with y growing downward. The up-right
            // case yields a negative angle equal mod 360: dx 10, dy -10 gives atan -45, then 90 -
            // 405 = -315, which rotates like 45.
            if ((MouthStatus == 7) && (DemoMode == 0)) {
                double dx = AttentionX - (bodyLeft + kScreen * kPanda * 30 + PandaParts[3].getWidth()/2 * kPanda);
                double dy = AttentionY - (bodyTop + kScreen * kPanda * 15 + PandaParts[3].getWidth()/2 * kPanda);
                if (dx == 0) {if (dy < 0) {RHAngle = 0;} else {RHAngle = 180;} } else {
                    if (dy == 0) {if (dx > 0) {RHAngle = 90;} else {RHAngle = 270;} } else {
                        RHAngle = (int) ((Math.atan(dy / dx)) / Math.PI * 180);
                        if ((dx < 0) && (dy < 0)) {RHAngle += 270;}
                        if ((dx > 0) && (dy > 0)) {RHAngle += 90;}
                        if ((dx < 0) && (dy > 0)) {RHAngle += 270;}
                        if ((dx > 0) && (dy < 0)) {RHAngle = 90 - (360 - RHAngle);}
                    }
                }
                dx = AttentionX - (bodyLeft + kScreen * kPanda * 160 + PandaParts[4].getWidth()/2 * kPanda);
                dy = AttentionY - (bodyTop + kScreen * kPanda * 15 + PandaParts[4].getWidth()/2 * kPanda);
                if (dx == 0) {if (dy < 0) {LHAngle = 0;} else {LHAngle = 180;} } else {
                    if (dy == 0) {if (dx > 0) {LHAngle = 90;} else {LHAngle = 270;} } else {
                        LHAngle = (int) ((Math.atan(dy / dx)) / Math.PI * 180);
                        if ((dx < 0) && (dy < 0)) {LHAngle += 270;}
                        if ((dx > 0) && (dy > 0)) {LHAngle += 90;}
                        if ((dx < 0) && (dy > 0)) {LHAngle += 270;}
                        if ((dx > 0) && (dy < 0)) {LHAngle = 90 - (360 - LHAngle);}
                    }
                }
            }
        }

        mREye.postTranslate(headLeft + kScreen * kPanda * 50 - EyeDX, headTop + kScreen * kPanda * 74 - EyeDY);
        mLEye.postTranslate(headLeft + kScreen * kPanda * 206 - EyeDX, headTop + kScreen * kPanda * 74 - EyeDY);

        // Moves the pivot, half the bitmap width above its bottom centre, to the origin, rotates
        // about it, then places it at its body offset.
        mRHand.postTranslate(- PandaParts[3].getWidth()/2 * kPanda, - PandaParts[3].getHeight() * kPanda + PandaParts[3].getWidth()/2 * kPanda);
        mRHand.postRotate(RHAngle);
        mRHand.postTranslate(bodyLeft + kScreen * kPanda * 60, bodyTop + kScreen * kPanda * 30);

        mLHand.postTranslate(- PandaParts[4].getWidth()/2 * kPanda, - PandaParts[4].getHeight() * kPanda + PandaParts[3].getWidth()/2 * kPanda);
        mLHand.postRotate(LHAngle);
        mLHand.postTranslate(bodyLeft + kScreen * kPanda * 320, bodyTop + kScreen * kPanda * 30);

        mMouth.postTranslate(headLeft + kScreen * kPanda * 52 * 2, headTop + kScreen * kPanda * 88 * 2);

        // Maps a sine of mouthTimeIndex to a frame row; mouthSpeed 3 while crying cycles six times
        // faster than 0.5.
        int MouthIndex = (int)((Math.sin(mouthTimeIndex / 40f * mouthSpeed / Math.PI) + 1) / 2 * 3);

        int SmH = PandaParts[MouthStatus].getHeight() / 3;
        Bitmap Mouth = Bitmap.createBitmap(PandaParts[MouthStatus],
                0, MouthIndex * SmH, PandaParts[MouthStatus].getWidth(), SmH);

        // Eyes are drawn before the head, so the head paints over them; the hands come last.
        canvas.drawBitmap(PandaParts[0], mBody, null);
        canvas.drawBitmap(PandaParts[2], mLEye, null);
        canvas.drawBitmap(PandaParts[2], mREye, null);
        canvas.drawBitmap(PandaParts[1], mHead, null);
        canvas.drawBitmap(Mouth, mMouth, null);
        if (EatTime > 0) {
            float k = 160f/ Fruits[0].getWidth();
            Matrix Fruit = new Matrix();
            Fruit.postScale(kPanda * k, kPanda * k);
            Fruit.postTranslate(bodyLeft + kScreen * kPanda * 80, bodyTop - kScreen * kPanda * 10);
            canvas.drawBitmap(Fruits[EatFruit], Fruit, null);
        }
        canvas.drawBitmap(PandaParts[3], mRHand, null);
        canvas.drawBitmap(PandaParts[4], mLHand, null);

        if (DemoMode != 1) {
            int LeftX1 = x1 + (x2 - x1)/2 - thinkArea.getWidth()/2 + (int)(thinkDelta * thinkArea.getWidth()/10);
            int LeftX2 = x1 + (x2 - x1)/2 + smallThink.getWidth()/3 + (int)(thinkDelta * smallThink.getWidth()/5);
            int LeftX3 = x1 + (x2 - x1)/2 + (int)(thinkDelta * smallThink.getWidth()/7);
            canvas.drawBitmap(tinyThink, LeftX3, y1 + thinkArea.getHeight(), null);
            canvas.drawBitmap(smallThink, LeftX2, y1 + thinkArea.getHeight() - smallThink.getHeight()/2, null);
            canvas.drawBitmap(thinkArea, LeftX1, y1, null);
            // Icons are spaced dX apart across 80% of the bubble width, split among at least three
            // slots, and the row is centred. Example: a 200 px bubble with two wishes gives dX 53
            // and a left offset of 47.
            int del = 3;
            if (WishesCount > del) {del = WishesCount; }
            int dX = (int) (thinkArea.getWidth() * 0.8 / del);
            int LeftX = thinkArea.getWidth() / 2 - WishesCount * dX / 2;
            Matrix matrix = new Matrix();
            // The scale is applied to the bitmap first, so the per-slot preTranslate of dX / kF
            // advances dX screen pixels.
            matrix.preTranslate(LeftX1 + LeftX, y1 + (thinkArea.getHeight() - dX) / 2);
            float kF = dX / ((float) Fruits[0].getWidth());
            matrix.preScale(kF, kF);
            for (int i = 0; i < WishesCount; i++) {
                if (i != bigWish) {
                    int Wish = wishes[i];
                    if (Wish >= 0) {canvas.drawBitmap(Fruits[Wish], matrix, null); }
                } else {
                    Matrix m2 = new Matrix();
                    // k2 swings between 0.8 and 1.2; deltaSize shifts the icon by half its size
                    // change so it stays centred.
                    float k2 = (float) (1d + Math.sin(bigWishTime / 1000d) / 5);
                    int deltaSize = (int)((1 - k2) * dX) / 2;
                    m2.postScale(kF * k2, kF * k2);
                    m2.postTranslate(deltaSize + LeftX1 + LeftX + i * dX, y1 + deltaSize + (thinkArea.getHeight() - dX) / 2);
                    int Wish = wishes[i];
                    if (Wish >= 0) {canvas.drawBitmap(Fruits[Wish], m2, null);}
                }
                // Advances even past empty slots, so each wish keeps its position.
                matrix.preTranslate(dX / kF, 0);
            }
        }

        if (Tears != null) {
            for(int i=0;i<10;i++) {
                if (Tears[i] != null) {
                    Matrix mT = new Matrix();
                    mT.postTranslate(- PandaParts[9].getWidth() / 2,- PandaParts[9].getHeight() / 2);
                    mT.postRotate((float) Tears[i].angle + 180);
                    mT.postScale((float) (kPanda * Tears[i].scale), (float) (kPanda * Tears[i].scale));
                    if ((i % 2) == 1) {
                        // Odd slots, whose dx is negative, start from offset 70 and even ones from
                        // 250.
                        mT.postTranslate((float) (headLeft + kScreen*kPanda * 70 + Tears[i].x), (float) (headTop + kScreen * kPanda * 120 + Tears[i].y));
                    } else {
                        mT.postTranslate((float) (headLeft + kScreen*kPanda * 250 + Tears[i].x), (float) (headTop + kScreen * kPanda * 120 + Tears[i].y));
                    }
                    canvas.drawBitmap(PandaParts[9], mT, null);
                }
            }
        }

        // The bar length is proportional: a 304 px rectangle at Satisfaction 50 ends 150 px right
        // of x1. It is green above 50, red below 20 and yellow otherwise, with a pale 5 px strip
        // over a saturated 10 px one.
        if ((DemoMode == 0) && (Status != 0)) {
            mPaint1.setColor(Color.GREEN);
            int endSatX = (int) (x1+(x2-x1-4) * Satisfaction / 100d);
            Paint mPaint2 = new Paint(mPaint1);
            if (Satisfaction > 50) {
                mPaint1.setColor(Color.rgb(100, 255, 100));
                mPaint2.setColor(Color.rgb(0, 255, 0));
            } else {
                if (Satisfaction < 20) {
                    mPaint1.setColor(Color.rgb(255, 100, 100));
                    mPaint2.setColor(Color.rgb(255, 0, 0));
                } else {
                    mPaint1.setColor(Color.rgb(255, 255, 100));
                    mPaint2.setColor(Color.rgb(255, 255, 0));
                }
            }
            canvas.drawRect(x1+2, y2-17, endSatX, y2-12, mPaint1);
            canvas.drawRect(x1+2, y2-12, endSatX, y2-2, mPaint2);
        }
    }

}
