/*
 * Draws a three-by-three control grid with arrow, stop and line-follower images, plus the latest
 * temperature read by ConnectionManager and the last command sent. Touches on the cells become
 * one-letter commands or gear digits passed to MainActivity.send. Grid bounds are computed on the
 * first onDraw and then shared with onTouchEvent, so a touch before the first draw compares
 * against all-zero bounds and falls outside every cell. Each touch sends the current command and
 * asks for a redraw, which re-reads the temperature.
 */
package it.dallator.legocarcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class DrawView extends View {

    private Paint paint = new Paint();
    private boolean firstTime = true;
    private float[] x = new float[4];
    private float[] y = new float[4];
    private float temperature = 0;
    private String lastSent = "0";
    private String command = "0";
    private int gear = 1;
    private MainActivity mainActivity;

    public DrawView(Context context){
        super(context);
        paint.setColor(Color.BLACK);
        paint.setTextSize(50);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        mainActivity = (MainActivity)context;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Bounds are set on the first draw only and reused by every later draw and by
        // onTouchEvent. Example, 1080x1920 canvas: slice 360, x = 0, 360, 720, 1080 and y = 420,
        // 780, 1140, 1500, a grid of square cells centred vertically.
        if(firstTime) {
            float slice = canvas.getWidth() / 3;
            x[0] = 0;
            x[3] = canvas.getWidth();
            x[1] = x[3]/3;
            x[2] = x[1]*2;
            y[1] = (canvas.getHeight() / 2) - (slice/2);
            y[2] = (canvas.getHeight() / 2) + (slice/2);
            y[0] = y[1] - slice;
            y[3] = y[2] + slice;
            firstTime = false;
        }

        /* verticali */
        canvas.drawLine(x[1],y[0],x[1],y[3],paint);
        canvas.drawLine(x[2],y[0],x[2],y[3],paint);

        /* orizzontali */
        canvas.drawLine(x[0],y[1],x[3],y[1],paint);
        canvas.drawLine(x[0],y[2],x[3],y[2],paint);

        RectF rect;
        Bitmap b;

        /* arrow left */
        rect = new RectF(x[0],y[1],x[1],y[2]-1);
        // Every image is decoded from resources again on each draw and stretched to fill its cell.
        b = BitmapFactory.decodeResource(this.getResources(), R.drawable.left);
        canvas.drawBitmap(b,null,rect,null);

        /* arrow right */
        rect = new RectF(x[2],y[1],x[3],y[2]-1);
        b = BitmapFactory.decodeResource(this.getResources(), R.drawable.right);
        canvas.drawBitmap(b,null,rect,null);

        /* arrow up */
        rect = new RectF(x[1],y[0],x[2],y[1]-1);
        b = BitmapFactory.decodeResource(this.getResources(), R.drawable.up);
        canvas.drawBitmap(b,null,rect,null);

        /* arrow back */
        rect = new RectF(x[1],y[2],x[2],y[3]);
        b = BitmapFactory.decodeResource(this.getResources(), R.drawable.back);
        canvas.drawBitmap(b,null,rect,null);

        /* stop */
        rect = new RectF(x[1],y[1],x[2],y[2]-1);
        b = BitmapFactory.decodeResource(this.getResources(), R.drawable.stop);
        canvas.drawBitmap(b,null,rect,null);

        /* inseguitore segui linea */
        rect = new RectF(x[0],y[2],x[1],y[3]);
        b = BitmapFactory.decodeResource(this.getResources(), R.drawable.follower);
        canvas.drawBitmap(b,null,rect,null);

        /* inseguitore evita linea */
        rect = new RectF(x[2],y[2],x[3],y[3]);
        b = BitmapFactory.decodeResource(this.getResources(), R.drawable.nonfollower);
        canvas.drawBitmap(b,null,rect,null);

        // getInstance creates a manager if none is alive, so 0 is shown until the reader parses a
        // line. The value shown changes only when the view redraws, as after each touch.
        temperature = ConnectionManager.getInstance().getTempSens();

        canvas.drawText("Temperatura: "+Float.toString(temperature)+"°C", 10, 50, paint);
        canvas.drawText("Azione: "+lastSent, 10, 110, paint);

    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        // Cells: middle row l/0/r, bottom row a/9/b, top centre up; the top corners send nothing
        // new. A touch outside the grid or any other action keeps the previous command.
        if (motionEvent.getAction()==MotionEvent.ACTION_DOWN || motionEvent.getAction()==MotionEvent.ACTION_MOVE){
            // Inner grid lines are inclusive lower bounds and exclusive upper bounds, so a touch
            // exactly on a line belongs to the cell to its right or below it. The outer left and
            // top edges are exclusive.
            if(motionEvent.getX() > x[0] && motionEvent.getX() < x[1]) {
                if(motionEvent.getY() > y[0] && motionEvent.getY() < y[1]) {

                }
                else if(motionEvent.getY() >= y[1] && motionEvent.getY() < y[2]) {
                    command = "l";
                    Log.d("legocar", command);
                }
                else if(motionEvent.getY() >= y[2] && motionEvent.getY() < y[3]) {
                    command = "a";
                    Log.d("legocar", command);
                }
            }
            else if(motionEvent.getX() >= x[1] && motionEvent.getX() < x[2]) {
                if(motionEvent.getY() > y[0] && motionEvent.getY() < y[1]) {
                    // Only a new touch shifts gear, not a finger held or moved on the cell.
                    if(motionEvent.getAction()==MotionEvent.ACTION_DOWN) {
                        command = "up";
                    }
                    // On ACTION_MOVE here command keeps its value, which after a gear tap is the
                    // gear digit, so that digit is sent again without a shift.
                    Log.d("legocar", command);
                }
                else if(motionEvent.getY() >= y[1] && motionEvent.getY() < y[2]) {
                    command = "0";
                    Log.d("legocar", command);
                }
                else if(motionEvent.getY() >= y[2] && motionEvent.getY() < y[3]) {
                    command = "9";
                    Log.d("legocar", command);
                }
            }
            else if(motionEvent.getX() >= x[2] && motionEvent.getX() < x[3]) {
                if(motionEvent.getY() > y[0] && motionEvent.getY() < y[1]) {

                }
                else if(motionEvent.getY() >= y[1] && motionEvent.getY() < y[2]) {
                    command = "r";
                    Log.d("legocar", command);
                }
                else if(motionEvent.getY() >= y[2] && motionEvent.getY() < y[3]) {
                    command = "b";
                    Log.d("legocar", command);
                }
            }
        }
        // "up" advances the gear through 2..5 and back to 1, and the gear number is sent instead.
        // The first tap sends "2".
        if(command.equals("up")) {
            gear++;
            if(gear == 6)
                gear = 1;
            // Replacing "up" with the digit keeps later events from shifting again. From gear 5 a
            // tap wraps to 1 and sends "1".
            command = Integer.toString(gear);
        }

        // Every event reaching here is sent, ACTION_UP and ACTION_CANCEL included, so lifting a
        // finger from the left cell sends "l" once more.
        mainActivity.send(command);
        lastSent = command;
        // The redraw shows lastSent and re-reads the temperature.
        postInvalidate();
        super.onTouchEvent(motionEvent);
        // The gesture is taken, so that its moves across the cells come here too.
        return true;
    }
}
