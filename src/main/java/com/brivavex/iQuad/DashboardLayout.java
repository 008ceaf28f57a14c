/*
 * Hosts the dashboard screen: a ViewFlipper holding gauge, hybrid and digital layouts that
 * horizontal flings switch between, plus a sliding drawer along the bottom listing the current
 * vehicle's sensors. Long-pressing a sensor in the drawer starts a drag of its icon. While the
 * drag runs, touch moves go both to a floating icon view and to the displayed layout, which is
 * told where the icon was dropped. Readings arrive through updateAID, which stores them in static
 * maps shared by every instance (latest value, min/max, capped history) and forwards them to the
 * layouts; exportValues turns the history into a CSV file offered through a send chooser. Warning
 * state is a static flag read by updateDisplay and by the drawer icons, and it may start a looping
 * alert sound that turnAlertOff stops.
 */
package com.brivavex.iQuad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.content.FileProvider;

import com.brivavex.iQuad.AVFormatter.AVFormatterData;
import com.brivavex.iQuad.vehicle.QuadAttribute;
import com.brivavex.iQuad.vehicle.Vehicle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DashboardLayout extends FrameLayout {
    /**
     * Tracks the drawer state for the toggle button; it is set only by the drawer's open and close
     * listeners, and being static it is shared by all instances.
     */
    public static boolean drawerIsOpen = false;

    /**
     * Static flag shared by all instances: turnWarningOn sets it, zeroAllGauges and turnWarningOff
     * clear it, and updateDisplay reads it to pick the drawer handle's background.
     */
    public static boolean warningOn = false;

    /**
     * Turns horizontal flings on the dashboard into page changes of the flipper; it is driven by
     * the detector used in onTouchEvent.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public GestureListener(Context mContext) {
            super();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            Log.v("iQuadDebug", "onDown");
            // Returning true claims the down event, so the detector keeps receiving the rest of
            // the gesture, which onFling needs.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,  float distanceY) {
            Log.v("iQuadDebug", "onScroll");
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.e("iQuadDebug","onFling" + String.format("%f %f", velocityX, velocityY));

            // Velocity is in pixels per second. A leftward fling of at least 1000 (e.g. -1500)
            // shows the next layout, a rightward one of at least 1000 shows the previous one, and
            // slower flings change nothing.
            if (velocityX <= -1000.0) {
                theViews.showNext();
            }
            else if (velocityX >= 1000.0) {
                theViews.showPrevious();
            }
            // Set on every fling, whether or not the page changed.
            MainActivity.mainMenuJustClosed = true;

            return true;
        }
    }

    /**
     * Floating copy of a sensor icon, drawn over the dashboard while a drawer item is being
     * dragged.
     */
    private class DragIconView extends View {
        private static final String DEBUG_TAG = "SimpleGesture->GameAreaView";
        private GestureDetector gestures;
        private Bitmap icon;
        private Matrix translate = new Matrix();

        public DragIconView(Context context, int iconResourceID) {
            super(context);

            icon = BitmapFactory.decodeResource(getResources(), iconResourceID);
        }

        public void setDetector(GestureDetector region) {
            gestures = region;
        }

        /**
         * Draws the icon at double size centred on (x, y). preScale is applied before the
         * translation, so a 40 px wide bitmap spans 80 px, from x - 40 to x + 40. The x and y
         * values are raw screen coordinates.
         */
        public void onMove(float x, float y) {
            translate.setTranslate(x - icon.getWidth(), y - (icon.getHeight()));
            translate.preScale(2.0f, 2.0f);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(icon, translate, null);
        }
    }

    /**
     * One recorded reading and its capture time, kept in previousAidValues for export.
     */
    public class AIDValue{
        private float value;
        private Date timestamp;

        public AIDValue(float value, Date timestamp) {
            super();
            this.value = value;
            this.timestamp = timestamp;
        }

        public float getValue() {
            return value;
        }

        public Date getTimestamp(){
            return timestamp;
        }
    }

    private Context ourContext = null;

    private GestureDetector gestures;
    GestureListener gestureListener;
    private DragIconView dragView;
    /**
     * AID of the icon being dragged, or -1 when no drag is running.
     */
    private int dragAID;

    Matrix translate;

    private Vehicle theCurrentVehicle;

    GaugeLayout gaugeLayout;
    HybridLayout hybridLayout;
    DigitalLayout digitalLayout;

    /**
     * Static maps keyed by sensor AID and shared across instances: the latest formatted value, the
     * observed max and min, and the capped reading history that exportValues writes out.
     */
    public static HashMap<Integer, AVFormatterData>       currentAidValues = new HashMap<Integer, AVFormatterData>();
    public static HashMap<Integer, Float>    currentAidMaxValues = new HashMap<Integer, Float>();
    public static HashMap<Integer, Float>    currentAidMinValues = new HashMap<Integer, Float>();
    public static HashMap<Integer, ArrayList<AIDValue>> previousAidValues = new HashMap<Integer, ArrayList<AIDValue>>();

    SlidingDrawer sdv;
    Button slideHandleButton;
    Button slideHandleToggle;

    /**
     * Holds the three dashboard layouts; most value updates and all drag events go only to the
     * displayed child.
     */
    ViewFlipper theViews;

    /**
     * View IDs; onLayout finds the drawer by GAUGE_SELECTION_DRAWER.
     */
    public final int GAUGE_SELECTION_DRAWER = 50;

    public final int GAUGE_LAYOUT_ID  = 30;
    public final int HYBRID_LAYOUT_ID = 31;
    public final int DIGITAL_LAYOUT_ID = 32;

    private float screenDensity;

    /**
     * updateAID records min and max only while this is zero.
     */
    public int minmaxDelay = 10;
    boolean firstLayout = true;

    /**
     * Looping alert sound; null whenever no alert is playing.
     */
    MediaPlayer mediaPlayer = null;

    public DashboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        translate = new Matrix();
        dragAID = -1;
    }

    public DashboardLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        translate = new Matrix();
        dragAID = -1;
    }

    public DashboardLayout(Context context, Vehicle theVehicle) {
        super(context);
        slideHandleButton = null;
        slideHandleToggle = null;

        translate = new Matrix();

        gestureListener = null;
        dragView = null;
        dragAID = -1;

        gaugeLayout = null;
        hybridLayout = null;
        digitalLayout = null;

        sdv = null;
        theViews = null;

        ourContext = context;

        gestureListener = new GestureListener(ourContext);
        gestures = new GestureDetector(ourContext, gestureListener);

        theCurrentVehicle = theVehicle;

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        gaugeLayout = new GaugeLayout(context);
        gaugeLayout.setId(GAUGE_LAYOUT_ID);
        hybridLayout = new HybridLayout(context);
        hybridLayout.setId(HYBRID_LAYOUT_ID);
        digitalLayout = new DigitalLayout(context);
        digitalLayout.setId(DIGITAL_LAYOUT_ID);

        // Children are added in the order gauge, hybrid, digital, so the flipper starts on the
        // gauge layout and showNext cycles in that order.
        theViews = new ViewFlipper(context);
        theViews.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
		theViews.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));

        theViews.addView(gaugeLayout);
        theViews.addView(hybridLayout);
        theViews.addView(digitalLayout);

        // The flipper is added before the drawer, so the drawer is drawn above it.
        addView(theViews);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sdv = (SlidingDrawer) li.inflate(R.layout.gauge_selection_drawer,null);
        sdv.setId(GAUGE_SELECTION_DRAWER);

        slideHandleButton = (Button)sdv.findViewById(R.id.slideHandleButton);
        slideHandleToggle = (Button)sdv.findViewById(R.id.slideHandleToggle);

        Log.d("CLICK", "HERE");

        // Toggles by the last state reported through the listeners, not by querying the drawer.
        slideHandleToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CLICK", "HERE");

                if (drawerIsOpen) {
                    sdv.close();
                }
                else {
                    sdv.open();
                }
            }
        });

        sdv.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            public void onDrawerOpened() {
                drawerOpened();
            }
        });

        sdv.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
                drawerClosed();
            }
        });

        HorizontialListView gaugeList = (HorizontialListView)sdv.findViewById(R.id.listview);
        gaugeList.setAdapter(mAdapter);
        // The id passed here is the sensor AID, as returned by the adapter's getItemId.
        gaugeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Long aid = new Long(id);
                String theString = aid.toString();

                ArrayList<QuadAttribute> theSensors = theCurrentVehicle.getSensors(ourContext);

                // If no sensor matches, the toast shows the numeric AID; if several match, the
                // last one's name is used.
                for (int ii = 0; ii < theSensors.size(); ++ii) {
                    QuadAttribute picker = theSensors.get(ii);
                    if (picker.aid == aid.intValue()) {
                        theString = picker.name;
                    }
                }

                Toast.makeText(ourContext, theString, Toast.LENGTH_SHORT).show();

                int locs[] = new int[2];
                locs[0] = 0;
                locs[1] = 0;
                // Screen position of the pressed cell, used as the drag icon's starting point.
                view.getLocationOnScreen(locs);

                startIconDrag(locs, aid, view);

                return true;
            }
        });

        addView(sdv);

        screenDensity = MainActivity.screenMetrics.density;

        // Set up our data stores
        ArrayList<QuadAttribute> theSensors = theCurrentVehicle.getSensors(ourContext);

        // Seeds an empty AVFormatterData for every sensor, so the drawer adapter can read a value
        // for each cell before any reading arrives.
        for (int jj = 0; jj < theSensors.size(); ++jj) {

            QuadAttribute picker = theSensors.get(jj);

            currentAidValues.put(picker.aid, new AVFormatterData());
        }
    }

    /**
     * Converts density-independent pixels to pixels, truncating; at density 2.0, 100 dp gives 200
     * px.
     */
    private int dipsToPx(float dipValue) {
        return (int) (dipValue * screenDensity);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        super.onLayout(changed, left, top, right, bottom);
        count = getChildCount();

        // Children before the drawer are stretched over the bounds passed to this method. The
        // drawer keeps its left, right and bottom but is cut to a 100 dp strip at the bottom:
        // bottom 1280 at density 2.0 gives top 1080. The loop stops at the drawer, so children
        // added after it, such as the drag icon, keep the bounds super.onLayout gave them.
        for (int ii=0 ; ii < getChildCount(); ii++) {

            View child = getChildAt(ii);
            int childLeft   = child.getLeft();
            int childRight  = child.getRight();
            int childTop    = child.getTop();
            int childBottom = child.getBottom();

            if (child.getId() == GAUGE_SELECTION_DRAWER) {
                childTop = childBottom - dipsToPx(100);
                child.layout(childLeft, childTop, childRight, childBottom);
                break;
            }

            child.layout(left, top, right, bottom);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.v("iQuadDebug", "Dash onTouchEvent");
        // All dashboard touches go to the fling detector, and its result decides whether the rest
        // of the gesture is delivered here.
        return gestures.onTouchEvent(event);
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.v("iQuadDebug", "Dash dispatchTouchEvent");
        // While an icon is dragged, each move repositions it at the raw screen point and is passed
        // to the displayed layout, and lifting the finger ends the drag. The event is still
        // dispatched normally afterwards.
        if (dragView != null) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                dragView.onMove(ev.getRawX(), ev.getRawY());
                Log.v("iQuadDebug", "onScroll");
                ((QuadzillaLayout)theViews.getCurrentView()).dragIconMotion(ev);
            }
            else if (ev.getAction() == MotionEvent.ACTION_UP) {
                stopIconDrag();
            }
        }

        return super.dispatchTouchEvent(ev);
	}

    /**
     * Clears min, max and history for every sensor; the latest values are kept.
     */
    public void clearMinMax() {
        currentAidMinValues.clear();
        currentAidMaxValues.clear();

        previousAidValues.clear();
    }

    /**
     * Builds a CSV from previousAidValues, saves it to a file and offers it through a send
     * chooser.
     */
    public void exportValues() {

        ArrayList<QuadAttribute> theSensors = theCurrentVehicle.getSensors(ourContext);

        int theIndex = -1;

        boolean done = false;
        StringBuilder exportBuffer = new StringBuilder();
        StringBuilder valueBuffer = new StringBuilder();
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

        // Row -1 is the header, and each later row holds the theIndex-th reading of every sensor.
        // Each sensor takes two columns (timestamp, value), or an empty pair when it has no
        // reading at that index. Example: with A holding two readings and B one, the output is the
        // header, a full row, then A's second reading followed by two empty columns; row 2 has no
        // readings and ends the loop.
        while (!done) {

            valueBuffer.setLength(0);
            boolean isValid = false;

            for (int jj = 0; jj < theSensors.size(); ++jj) {

                QuadAttribute sensor = theSensors.get(jj);

                if (theIndex == -1) {
                    valueBuffer.append("Timestamp,");
                    valueBuffer.append(sensor.name);
                    isValid = true;
                } else {
                    ArrayList<AIDValue> values = previousAidValues.get(sensor.aid);
                    if (values != null) {
                        if (theIndex < values.size()) {

                            AIDValue value = values.get(theIndex);

                            // Builds a format from the sensor's decimal digits; with 2 it is
                            // "%.2f", which prints 3.14159 as 3.14.
                            String formatString = String.format("%%.%df", sensor.decimalDigits);

                            valueBuffer.append(df.format(value.getTimestamp()));
                            valueBuffer.append(",");
                            valueBuffer.append(String.format(formatString, value.getValue()));

                            isValid = true;
                        } else {
                            valueBuffer.append(",");
                        }
                    } else {
                        valueBuffer.append(",");
                    }
                }

                // Separator between sensors, left out after the last one so that each row has
                // exactly two columns per sensor.
                if (jj < theSensors.size() - 1) {
                    valueBuffer.append(",");
                }

            }

            if (isValid) {
                valueBuffer.append("\n");
                exportBuffer.append(valueBuffer.toString());
            } else {
                done = true;
            }

            ++theIndex;
        }

        Uri contentUri = null;

        // The file name is the app variant name plus the current time. createTempFile inserts a
        // unique number before the .csv suffix, so two exports in the same second do not collide.
        df = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
        String filenameBase = String.format(
                "%s-%s",
                MainActivity.viZion ? "viZion" : "iQuad",
                df.format(new Date()));

        try
        {
            // Logs go to a "logs" folder under the app's private files directory, created on first
            // use.
            File dataLogFolder = new File(getContext().getFilesDir(), "logs");

            if (!(dataLogFolder.exists() || dataLogFolder.mkdir())){
                throw new RuntimeException("Logs folder cannot be created.");
            }

            File dataLogTempFile = File.createTempFile(filenameBase, ".csv", dataLogFolder);
            OutputStreamWriter fileSaver = new OutputStreamWriter(new FileOutputStream(dataLogTempFile));
            try {
                fileSaver.write(exportBuffer.toString());
            } finally {
                fileSaver.close();
            }
            //auth meant to match what is defined in the android manifest
            contentUri = FileProvider.getUriForFile(getContext(),"com.brivavex.iQuad.files",dataLogTempFile);
        } catch(Exception e) {
            // Any failure leaves contentUri null, which leads to the failure toast below.
            e.printStackTrace();
        }

        if (contentUri != null){
            // Shares the file by its FileProvider content URI rather than by its file path.
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            intent.setType("text/csv");

            ourContext.startActivity(Intent.createChooser(intent, MainActivity.viZion ? "viZion Data Log Export" : "Quadzilla Data Log Export"));
        } else {
            Toast.makeText(ourContext, "Failed to export, please check to ensure enough free space is present.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Notifies the displayed layout, flips the toggle arrow and refreshes the drawer cells so they
     * show current values and active states.
     */
    private void drawerOpened() {
        drawerIsOpen = true;
        ((QuadzillaLayout)theViews.getCurrentView()).drawerOpened();

        slideHandleToggle.setBackgroundResource(R.drawable.arrow_down);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the flag and restores the up arrow; the cells are not refreshed here.
     */
    private void drawerClosed() {
        drawerIsOpen = false;
        ((QuadzillaLayout)theViews.getCurrentView()).drawerClosed();

        slideHandleToggle.setBackgroundResource(R.drawable.arrow_up);
    }

    /**
     * Begins dragging the long-pressed sensor's icon unless the displayed layout already shows
     * that AID. The icon is "bmp<aid>_center" in the package chosen by MainActivity.viZion, e.g.
     * "bmp12_center" for AID 12, falling back to "bmp00_list" when getIdentifier returns 0.
     * dragAID is set last and is read by stopIconDrag.
     */
    private void startIconDrag(int[] locs, long aid, View view) {
        int picaid = (int)aid;
        if (aidIsActive(picaid)) return;

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER);
        int iconID = -1;

        // Look up the icon for this AID, falling back to the generic one
        String bmpName = String.format("bmp%d_center", aid);
        if (MainActivity.viZion) {
            iconID = getResources().getIdentifier(bmpName, "drawable", "com.brivavex.viZion");

            if (iconID == 0) {
                bmpName = "bmp00_list";
                iconID = getResources().getIdentifier(bmpName, "drawable", "com.brivavex.viZion");
            }
        } else {
            iconID = getResources().getIdentifier(bmpName, "drawable", "com.brivavex.iQuad");

            if (iconID == 0) {
                bmpName = "bmp00_list";
                iconID = getResources().getIdentifier(bmpName, "drawable", "com.brivavex.iQuad");
            }
        }

        dragView = new DragIconView(ourContext, iconID);
        dragView.setLayoutParams(flp);
        dragView.setBackgroundColor(0x00000000);
        addView(dragView);
        dragView.onMove(locs[0], locs[1]);

        dragAID = picaid;
    }

    /**
     * Hands the dragged AID to the displayed layout's dragIconStop, resets dragAID to -1, removes
     * the floating icon and refreshes the drawer so the newly active sensor is greyed. Does
     * nothing when no drag is running.
     */
    private void stopIconDrag() {
        Log.v("iQuadDebug", "STOP DRAG!");

        if (dragView != null) {
            ((QuadzillaLayout)theViews.getCurrentView()).dragIconStop(dragAID);
            dragAID = -1;

            removeView(dragView);
            dragView = null;
            mAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Asks only the displayed layout; the other two layouts are not checked.
     */
    public boolean aidIsActive(int aid) {

        return ((QuadzillaLayout)theViews.getCurrentView()).aidIsActive(aid);

    }
	
    /**
     * Records one reading: it replaces the latest value, updates min and max, appends to the
     * history and forwards the reading to the layouts.
     */
    public void updateAID(int aid, AVFormatterData formatterData) {

        currentAidValues.remove(aid);
        currentAidValues.put(aid, formatterData);

        // The sentinels of -256000 and 256000 for missing entries let the first reading set both
        // limits, so a first reading of 12.5 becomes both the max and the min.
        if (minmaxDelay == 0) {
            Float limit = currentAidMaxValues.get(aid);
            if (limit == null) {
                limit = new Float(-256000.0);
            }
            if (limit < formatterData.fValue) {
                currentAidMaxValues.put(aid, formatterData.fValue);
            }
            limit = currentAidMinValues.get(aid);
            if (limit == null) {
                limit = new Float(256000.0);
            }
            if (limit > formatterData.fValue) {
                currentAidMinValues.put(aid, formatterData.fValue);
            }
        }

        // audit trail for exporting. limited to 10000 entries.
        if (!previousAidValues.containsKey(aid)){
            previousAidValues.put(aid,new ArrayList<AIDValue>(1000));
        }
        ArrayList<AIDValue> valueList = previousAidValues.get(aid);
        // Once the list holds 10000 entries, the oldest is dropped before the add, so it never
        // grows past that; the capacity of 1000 only presizes it.
        if (valueList.size() == 10000){
            valueList.remove(0);
        }
        valueList.add(new AIDValue(formatterData.fValue, new Date()));

        // The max-power-levels reading goes to the gauge and hybrid layouts whether or not they
        // are shown; every other reading reaches only the displayed layout.
        if (aid == MainActivity.MAX_POWER_LEVELS_AID) {
            gaugeLayout.setCurrentValue(aid, formatterData.fValue, formatterData.value);
            hybridLayout.setCurrentValue(aid, formatterData.fValue, formatterData.value);
        }

        else {
            QuadzillaLayout currentView = (QuadzillaLayout) theViews.getCurrentView();
            if (currentView != null) {
                if (formatterData != null) {
                    currentView.setCurrentValue(aid, formatterData.fValue, formatterData.value);
                }
            }
        }
    }

    /**
     * Redraws only the displayed layout, then paints the drawer handle with the alert background
     * while warningOn is set.
     */
    public void updateDisplay() {

        QuadzillaLayout currentView = (QuadzillaLayout) theViews.getCurrentView();
        if (currentView != null) {
            currentView.updateDisplay();
        }

        if (slideHandleButton != null) {

            if (warningOn) {
                slideHandleButton.setBackgroundResource(R.drawable.bg_selector_alert);
            } else {
                slideHandleButton.setBackgroundResource(R.drawable.bg_selector);
            }
        }
    }

    /**
     * Switches to a new vehicle: closes the gauges on all three layouts, swaps the vehicle and
     * reseeds currentAidValues with empty entries for its sensors. Min, max and history are left
     * for clearMinMax.
     */
    public void closeAllGauges(Vehicle newVehicle) {

        // Close any open viewgroups
        for (int ii = 0; ii < theViews.getChildCount(); ++ii) {
            QuadzillaLayout currentView = (QuadzillaLayout) theViews.getChildAt(ii);
            currentView.closeAllGauges();
        }

        // Detach the gauge list while the vehicle changes
        HorizontialListView gaugeList = (HorizontialListView)sdv.findViewById(R.id.listview);
        // Detaching first keeps the list from asking the adapter for cells while the vehicle and
        // value map change; reattaching makes it reload with the new sensor count.
        gaugeList.setAdapter(null);

        // Set up the new vehicle
        theCurrentVehicle = newVehicle;

        // Reset the AVFormatterData map
        if (currentAidValues.size() > 0) {
            currentAidValues.clear();
        }

        ArrayList<QuadAttribute> theSensors = theCurrentVehicle.getSensors(ourContext);

        for (int jj = 0; jj < theSensors.size(); ++jj) {

            QuadAttribute picker = theSensors.get(jj);

            currentAidValues.put(picker.aid, new AVFormatterData());
        }

        // Reattach the gauge list adapter
        gaugeList.setAdapter(mAdapter);
    }

    /**
     * Clears the warning flag and zeroes all three layouts, not just the displayed one; an alert
     * sound that is already playing keeps playing.
     */
    public void zeroAllGauges() {

        warningOn = false;

        for (int ii = 0; ii < theViews.getChildCount(); ++ii) {
            QuadzillaLayout currentView = (QuadzillaLayout) theViews.getChildAt(ii);
            currentView.zeroAllGauges();
        }
    }

    /**
     * Turbo on and off both reach only the displayed layout.
     */
    public void turboOn() {

        QuadzillaLayout currentView = (QuadzillaLayout) theViews.getCurrentView();
        if (currentView != null) {
            currentView.turboOn();
        }
    }

    public void turboOff() {

        QuadzillaLayout currentView = (QuadzillaLayout) theViews.getCurrentView();
        if (currentView != null) {
            currentView.turboOff();
        }
    }

    /**
     * Sets the warning flag. If no alert sound is playing, it starts the first sound found among
     * the alerting entries whose sensor has a non-empty warningAlert URI, looping at full volume
     * until turnAlertOff. When a sound is already playing, only the flag changes.
     */
    public void turnWarningOn(ArrayList<Integer> alertAIDs)
    {
        warningOn = true;

        if (mediaPlayer == null) {

            ArrayList<QuadAttribute> theSensors = theCurrentVehicle.getSensors(ourContext);

            for (Integer aid : alertAIDs) {

                QuadAttribute picker = theSensors.get(aid);

                if ((picker.warningAlert != null) && (picker.warningAlert.length() > 0)) {
                    Uri alertDing = Uri.parse(picker.warningAlert);
                    mediaPlayer = MediaPlayer.create(ourContext, alertDing);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    mediaPlayer.start();
                    break;
                }
            }
        }
    }

    /**
     * Clears the warning flag and stops the sound, whereas turnAlertOff alone silences the sound
     * and leaves the warning display on.
     */
    public void turnWarningOff()
    {
        warningOn = false;
        turnAlertOff();
    }

    public void turnAlertOff()
    {
        if(mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            // Nulling the player lets the next turnWarningOn create a new one.
            mediaPlayer = null;
        }
    }

    /**
     * Drawer adapter over the current vehicle's sensors. getItem returns null, so the AID from
     * getItemId is the only handle on an item.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Re-reads the sensor list on every call, so the count follows a vehicle change.
            return theCurrentVehicle.getSensors(ourContext).size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return theCurrentVehicle.getSensors(ourContext).get(position).aid;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ArrayList<QuadAttribute> sensors = theCurrentVehicle.getSensors(ourContext);

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.gauge_selection_cell, null);

            TextView unit = (TextView) view.findViewById(R.id.unit);
            TextView value = (TextView) view.findViewById(R.id.value);
            ImageView image = (ImageView) view.findViewById(R.id.image);

            if (position > sensors.size()) {
                return null;
            }

            // Look up the list icon, glowing when in warning, falling back to the generic one
            String thisAttribute = String.format("bmp%d_list", sensors.get(position).aid);
            // Example: AID 7 with a reading that meets its warning rule uses "bmp7_list_glow", and
            // a missing resource falls back to "bmp00_list". The lookup needs an entry for the AID
            // in currentAidValues, which the constructor and closeAllGauges seed.
            if (checkWarning(currentAidValues.get(sensors.get(position).aid).fValue, sensors.get(position))) {
                thisAttribute = thisAttribute.concat("_glow");
            }

            int resource = -1;
            if (MainActivity.viZion) {

                resource = getResources().getIdentifier(thisAttribute, "drawable", "com.brivavex.viZion");

                if (resource == 0) {
                    thisAttribute = "bmp00_list";
                    resource = getResources().getIdentifier(thisAttribute, "drawable", "com.brivavex.viZion");
                }
            } else {

                resource = getResources().getIdentifier(thisAttribute, "drawable", "com.brivavex.iQuad");

                if (resource == 0) {
                    thisAttribute = "bmp00_list";
                    resource = getResources().getIdentifier(thisAttribute, "drawable", "com.brivavex.iQuad");
                }
            }

            QuadAttribute thePicker = sensors.get(position);

            if (thePicker != null) {
                image.setImageResource(resource);
                unit.setText(sensors.get(position).unit);
                unit.setTypeface(MainActivity.lcdFont);
                value.setText((currentAidValues.get(sensors.get(position).aid)).value);
                value.setTypeface(MainActivity.lcdFont);

                // Sensors already shown on the displayed layout are drawn at about half opacity
                // (127 of 255) with grey text.
                if (aidIsActive(sensors.get(position).aid)) {
                    image.setAlpha(0x7f);
                    unit.setTextColor(Color.GRAY);
                    value.setTextColor(Color.GRAY);
                }
            }

            // Long clicks must be enabled for the list's long-click listener to start a drag.
            view.setLongClickable(true);

            return (view);
        }
    };

    /**
     * Public hook for other code to refresh the drawer cells.
     */
    public void refreshGaugeSelectionDrawer() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Compares the value with the attribute's warning threshold using its rule; WARNING_RULE_NONE
     * or any unknown rule gives false. Example: with threshold 220, a value of 225 gives true
     * under GREATER, while 220 itself gives true only under GREATER_OR_EQUAL or LESS_OR_EQUAL. The
     * value is unboxed, so it must not be null.
     */
    public boolean checkWarning(Float fValue, QuadAttribute theAttribute)
    {
        boolean result = false;

        if (theAttribute.warningRule != QuadAttribute.WARNING_RULE_NONE) {
            if (theAttribute.warningRule == QuadAttribute.WARNING_RULE_GREATER) {
                result = fValue > theAttribute.warningValue;
            }
            else if (theAttribute.warningRule == QuadAttribute.WARNING_RULE_LESS) {
                result = fValue < theAttribute.warningValue;
            }
            else if (theAttribute.warningRule == QuadAttribute.WARNING_RULE_LESS_OR_EQUAL) {
                result = fValue <= theAttribute.warningValue;
            }
            else if (theAttribute.warningRule == QuadAttribute.WARNING_RULE_GREATER_OR_EQUAL) {
                result = fValue >= theAttribute.warningValue;
            }
        }

        return result;
    }
}
