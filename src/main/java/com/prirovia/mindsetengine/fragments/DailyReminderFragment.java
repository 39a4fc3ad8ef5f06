/*
 * Shows the daily reminder settings screen: an On/Off segment that schedules or cancels the
 * reminder alarm through Utilities, a time picker panel that slides on and off screen, and an
 * alarm segment that is visible only in wakeup mode. All view setup runs once from a global layout
 * callback, because the text sizes and the picker scale are derived from measured view sizes. The
 * reminder time is kept in UserDefaults as a 24-hour "hour,minute" string. The hourOfDay and
 * minutes fields mirror the picker; Save writes them back and Cancel reloads them from storage.
 * The pickerUp flag records which way the panel last slid, and the buttons, the segment listener
 * and animatePicker all share it.
 */
package com.prirovia.mindsetengine.fragments;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.customviews.SegmentControl;
import com.prirovia.mindsetengine.customviews.SegmentControl.SEGMENTCONTROLSTATE;
import com.prirovia.mindsetengine.customviews.SegmentControl.SegmentControlListener;
import com.prirovia.mindsetengine.utilities.Utilities;

import java.lang.ref.WeakReference;

public class DailyReminderFragment extends BaseFragment implements SegmentControlListener
{
    /**
     * Root view cast to SlidingConstraintLayout in onCreateView, so the root of the inflated
     * layout must be of that type or the cast throws.
     */
    public SlidingConstraintLayout ourLayout;

    TimePicker timePicker;
    TextView timeText;

    /**
     * Current reminder hour (0-23) and minute. They are loaded from UserDefaults or the Globals
     * defaults, and every picker change overwrites them even before Save.
     */
    int hourOfDay;
    int minutes;
    /**
     * Recomputed as hourOfDay >= 12 wherever the hour changes, and used for the A.M./P.M. suffix.
     */
    boolean pm;

    SegmentControl segmentControl;
    SegmentControl alarmSegmentControl;
    Button onOffButton;
    ConstraintLayout animatedView;

    /**
     * True while the picker panel is at, or sliding to, its on-screen position. animatePicker and
     * the reminder button check it before sliding.
     */
    boolean pickerUp;
    /**
     * The last slide that was started, kept so that a new slide can end it first.
     */
    ValueAnimator pickerAnimation;

    ImageView infoImage;

    // constructor
    public DailyReminderFragment()
    {
        TAG = Constants.dailyReminderTag;
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        final View view = inflater.inflate( R.layout.fragment_daily_reminder, container, false );
        ourLayout = (SlidingConstraintLayout) view;

        // The segment controls receive the fragment as their listener through this weak reference
        // rather than directly.
        final WeakReference<SegmentControlListener> fragmentRef = new WeakReference<>(this);
        // Alias used by the anonymous listeners to reach this fragment's fields.
        final DailyReminderFragment fragment = this;

        // set up the views once the layout has been measured
        ViewTreeObserver vto = view.getViewTreeObserver();
        // The callback reads view sizes, so it has to wait for the first layout pass. It removes
        // itself at the end so that the setup runs only once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                ImageView imageView = view.findViewById( R.id.bgImage );
                Bitmap bitmap = Utilities.bitmapFromAssets( "images/basic_bg_ipad.png" );
                imageView.setImageBitmap( bitmap );

                imageView = view.findViewById( R.id.headerImage );
                bitmap = Utilities.bitmapFromAssets( "images/titles/dailyreminder_title_ipad.png" );
                imageView.setImageBitmap( bitmap );

                ConstraintLayout reminderView = view.findViewById(R.id.reminderView);
                reminderView.setBackgroundColor( Globals.groupColor );

                ConstraintLayout alarmView = view.findViewById( R.id.alarmView );
                alarmView.setBackgroundColor( Globals.groupColor );
                // INVISIBLE hides the alarm row but keeps its space in the layout, so the
                // surrounding views do not move.
                if ( !Globals.wakeup )
                {
                    // hide alarm view unless in wakeup mode
                    alarmView.setVisibility( View.INVISIBLE );
                }

                ConstraintLayout doneView = view.findViewById( R.id.doneView );
                doneView.setBackgroundColor( Globals.groupColor );


                float headerHeight = view.findViewById( R.id.header ).getHeight();
                float headerWidth = view.findViewById( R.id.header ).getWidth();

                timeText = view.findViewById( R.id.timeText );
                // Text sizes are given in pixels and scaled to the header width. For a 1000 px
                // header, the time is 50 px, the labels are 55 px and the alarm label is 45.1 px.
                timeText.setTextSize( TypedValue.COMPLEX_UNIT_PX, headerWidth * 0.05f );

                float doneHeight = view.findViewById( R.id.doneView ).getHeight();
                float textSize = headerWidth * 0.055f;
                ((TextView)view.findViewById(R.id.reminderText)).setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize );
                ((TextView)view.findViewById(R.id.dailyReminderText)).setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize );
                ((TextView)view.findViewById(R.id.alarmText)).setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize*0.82f );

                Button cancelButton = view.findViewById( R.id.cancelButton );
                cancelButton.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize );
                cancelButton.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        // Cancel discards picker changes: the panel slides down, and the fields,
                        // the label and the picker are reset from the saved time.
                        animatePicker( false );

                        String timeString = UserDefaults.INSTANCE.getNotificationsTime();
                        if ( timeString == null || timeString.length() == 0)
                        {
                            timeString = Globals.defaultReminderHour + "," + Globals.defaultReminderMinute;
                        }

                        // The stored format is "hour,minute" in 24-hour form. A string without a
                        // comma, or with parts that are not numbers, makes the parsing below
                        // throw.
                        String[] parts = timeString.split(",");

                        fragment.hourOfDay = Integer.valueOf( parts[0] );
                        fragment.minutes = Integer.valueOf( parts[1] );

                        int hour;
                        // Converts to a 12-hour clock: 13 gives 1, 12 stays 12, and 0 becomes 12
                        // at the next step. So "0,5" shows 12:05 A.M., "12,15" shows 12:15 P.M.
                        // and "13,0" shows 1:00 P.M.
                        if ( fragment.hourOfDay > 12 )
                            hour = fragment.hourOfDay - 12;
                        else
                            hour = fragment.hourOfDay;

                        pm = fragment.hourOfDay >= 12;
                        if ( hour == 0 ) hour = 12;

                        String displayText = String.format("%d:%02d %s", hour, fragment.minutes, pm ? "P.M." : "A.M." );
                        timeText.setText( displayText );

                        // setHour and setMinute exist only from API 23 (M); older releases need
                        // the deprecated setCurrentHour and setCurrentMinute.
                        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
                        {
                            timePicker.setCurrentHour( fragment.hourOfDay );
                            timePicker.setCurrentMinute( fragment.minutes );
                        }
                        else
                        {
                            timePicker.setHour( fragment.hourOfDay );
                            timePicker.setMinute( fragment.minutes );
                        }
                    }
                });


                Button saveButton = view.findViewById( R.id.saveButton );
                saveButton.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize );
                saveButton.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        // Writes the time without padding, so 7:05 is stored as "7,5", which
                        // Integer.valueOf reads back as 7 and 5.
                        String timeString = String.format("%d,%d", fragment.hourOfDay, fragment.minutes );
                        UserDefaults.INSTANCE.setNotificationsTime( timeString );

                        // Save schedules the alarm only while the reminder is on; otherwise the
                        // time is kept for when it is turned on.
                        if ( UserDefaults.INSTANCE.getNotificationsOn() )
                            Utilities.setAlarm( fragment.hourOfDay, fragment.minutes, Globals.applicationContext );

                        int hour;
                        if ( fragment.hourOfDay > 12 )
                            hour = fragment.hourOfDay - 12;
                        else
                            hour = fragment.hourOfDay;

                        pm = fragment.hourOfDay >= 12;
                        if ( hour == 0 ) hour = 12;

                        String displayText = String.format("%d:%02d %s", hour, fragment.minutes, pm ? "P.M." : "A.M." );
                        timeText.setText( displayText );
                        // The panel slides down after saving, like after Cancel.
                        animatePicker( false );
                    }
                });

                float timeHeight = view.findViewById( R.id.timeContainer ).getHeight();

                timePicker = view.findViewById( R.id.timePicker );
                // Scales the picker to 90% of its container's height. A 300 px container and a 500
                // px picker give 0.6 × 0.9 = 0.54. Scaling changes only how the picker is drawn,
                // not its layout size.
                float scalePicker = timeHeight / timePicker.getHeight();
                scalePicker *= 0.9f;

                timePicker.setScaleX( scalePicker );
                timePicker.setScaleY( scalePicker );

                // Same load as in Cancel: the saved time, or the Globals default hour and minute
                // when nothing has been saved.
                String timeString = UserDefaults.INSTANCE.getNotificationsTime();
                if ( timeString == null || timeString.length() == 0 )
                {
                    timeString = Globals.defaultReminderHour + "," + Globals.defaultReminderMinute;
                }

                String[] parts = timeString.split(",");

                fragment.hourOfDay = Integer.valueOf( parts[0] );
                fragment.minutes = Integer.valueOf( parts[1] );
                int hour;
                if ( fragment.hourOfDay > 12 )
                    hour = fragment.hourOfDay - 12;
                else
                    hour = fragment.hourOfDay;

                pm = fragment.hourOfDay >= 12;
                if ( hour == 0 ) hour = 12;
                String displayText = String.format("%d:%02d %s", hour, fragment.minutes, pm ? "P.M." : "A.M." );
                timeText.setText( displayText );

                // set time picker hours/minutes to be equal to hours/minutes
                // which are currently either set to default or user setting
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
                {
                    timePicker.setCurrentHour( fragment.hourOfDay );
                    timePicker.setCurrentMinute( fragment.minutes );
                }
                else
                {
                    timePicker.setHour( fragment.hourOfDay );
                    timePicker.setMinute( fragment.minutes );
                }

                // From here on, each picker change is copied into hourOfDay and minutes.
                setTimerChangedListener();


                // instantiate on/off SegmentControl
                String activeGreenTextColor = "#ff00ff00";
                String inactiveLightGrayTextColor = "#ffa5a5a5";
                String redColor = "#ffff0000";
                String darkGrayColor = "#ffa5a5a5";
                String blackTextColor = "#ff000000";
                segmentControl = view.findViewById(R.id.onOffSegment);
                segmentControl.setBackgroundColors( activeGreenTextColor, inactiveLightGrayTextColor, redColor, darkGrayColor, blackTextColor );
                segmentControl.setTextValues( "On", "Off" );
                segmentControl.setTextColors( blackTextColor, "#ffffffff" );

                boolean notificationsOn = UserDefaults.INSTANCE.getNotificationsOn();

                // LEFT is the "On" segment and RIGHT is the "Off" one, following the order passed
                // to setTextValues.
                segmentControl.setState( notificationsOn ? SEGMENTCONTROLSTATE.LEFT : SEGMENTCONTROLSTATE.RIGHT );

                segmentControl.setSegmentControlListener( fragmentRef );

                alarmSegmentControl = view.findViewById(R.id.alarmSegment);
                alarmSegmentControl.setBackgroundColors( activeGreenTextColor, inactiveLightGrayTextColor, redColor, darkGrayColor, blackTextColor );
                alarmSegmentControl.setTextValues( "On", "Off" );
                alarmSegmentControl.setTextColors( blackTextColor, "#ffffffff" );
                // The alarm segment starts from the stored use-as-alarm flag. Its changes are
                // handled in the else branch of segmentControlClicked.
                boolean alarmOn = UserDefaults.INSTANCE.getUseAsAlarm(Globals.applicationContext);
                alarmSegmentControl.setState(alarmOn ? SEGMENTCONTROLSTATE.LEFT : SEGMENTCONTROLSTATE.RIGHT);
                alarmSegmentControl.setSegmentControlListener( fragmentRef );

                onOffButton = view.findViewById(R.id.onOffButton);
                onOffButton.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        // Flips the segment, then calls the listener method itself with the new
                        // state, so the button takes the same path as a tap on the segment.
                        if ( segmentControl.getState() == SEGMENTCONTROLSTATE.RIGHT )
                            segmentControl.setState( SEGMENTCONTROLSTATE.LEFT );
                        else
                            segmentControl.setState( SEGMENTCONTROLSTATE.RIGHT );

                        segmentControlClicked( segmentControl, segmentControl.getState() );
                    }
                });

                animatedView = view.findViewById( R.id.animatedView );

                float y = animatedView.getY();
                float height = animatedView.getHeight();
                ValueAnimator animation;
                // With reminders on, the panel stays where the layout put it. Otherwise it is
                // moved down by its own height and pickerUp is cleared, so the first slide up
                // brings it back exactly to the laid-out position.
                if ( notificationsOn )
                {
                    // put the time picker into the screen, on/off = ON
                    pickerUp = true;
                }
                else
                {
                    // put the time picker below the screen, on/off = OFF
                    animation = ValueAnimator.ofFloat( y, y + height );
                    animatedView.setY( y + height );
                    pickerUp = false;
                }

                Button reminderButton = view.findViewById(R.id.reminderButton);
                reminderButton.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        // Only slides the panel up; while the panel is already up, the button does
                        // nothing.
                        if ( !pickerUp )
                        {
                            animatePicker( true );
                        }
                    }
                });

                Button backButton = view.findViewById(R.id.backButton);
                backButton.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        // Returns to the previous screen on the fragment back stack.
                        getFragmentManager().popBackStack();
                    }
                });
                ImageView backImage = view.findViewById( R.id.backImage);
                // SRC_ATOP paints the tint colour only over the opaque pixels of the arrow image,
                // so its shape is kept.
                backImage.getDrawable().setColorFilter( Globals.backButtonTintColor, PorterDuff.Mode.SRC_ATOP );

                infoImage = view.findViewById(R.id.infoImage);
                infoImage.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        Utilities.displaySimpleAlert( "Alarm Feature", "To enable the alarm:\n1) Daily Reminder and Alarm should be ON\n2) Set your Daily Reminder time and SAVE\n3) Turn your device notifications volume up (device settings > sounds and vibration > volume > Notifications)", getContext() );
                    }
                });

                // Removes this callback so that later layout passes do not build the screen again.
                view.getViewTreeObserver().removeOnGlobalLayoutListener( this );
            }
        });

        return view;
    }

    // SegmentControlListener
    @Override
    public void segmentControlClicked( SegmentControl segControl, SEGMENTCONTROLSTATE state )
    {
        // Compares by identity: the On/Off segment drives the reminder, and any other control
        // reporting here is treated as the alarm segment.
        if ( segControl == segmentControl )
        {
            if ( state == SEGMENTCONTROLSTATE.RIGHT )
            {
                // 'off' was clicked; put the time picker below the screen
                animatePicker( false );
                // The pending alarm is cancelled before "off" is stored.
                Utilities.cancelAlarm();

                UserDefaults.INSTANCE.setNotificationsOn( false );
            }
            else
            {
                // 'on' was clicked; slide the time picker into the screen
                animatePicker( true );
                // hourOfDay and minutes hold the picker's latest values. These can differ from the
                // saved time if the picker was moved without Save.
                Utilities.setAlarm( hourOfDay, minutes, Globals.applicationContext );

                UserDefaults.INSTANCE.setNotificationsOn( true );
            }
        }
        else
        {
            // alarm setting
            UserDefaults.INSTANCE.setUseAsAlarm(state == SEGMENTCONTROLSTATE.LEFT);
        }
    }

    /**
     * Needs timePicker to be assigned first, and is called once from the layout callback. Picker
     * changes only update the fields and pm; nothing is saved or rescheduled until Save, or until
     * the On segment is chosen.
     */
    void setTimerChangedListener()
    {
        final DailyReminderFragment fragment = this;
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
            @Override
            public void onTimeChanged( TimePicker view, int hour, int minute )
            {
                fragment.hourOfDay = hour;
                fragment.minutes = minute;
                pm = fragment.hourOfDay >= 12;
            }
        });
    }

    /**
     * Slides the picker panel up or down by its own height over 350 ms. A repeated call in the
     * same direction does nothing, even mid-animation, because pickerUp changes as soon as the
     * animation starts. A slide still running is ended first, so the new one is measured from
     * where that one was going and starts from where the panel is now.
     */
    void animatePicker( boolean up )
    {
        // if the picker is already up, the animation has been started, etc.
        if ( pickerUp && up )
            return;

        // if the picker is already down, the animation has been started, etc.
        if ( !pickerUp && !up )
            return;

        ValueAnimator animation;

        // from is read before end(), because ending a running slide jumps the panel to that
        // slide's target; y, read afterwards, is that target. Example: with height 400, the panel
        // is sliding up from 800 to 400 and is now at 600; a down request animates from 600 to 400
        // + 400 = 800.
        float from = animatedView.getY();
        if ( pickerAnimation != null )
            pickerAnimation.end();
        float y = animatedView.getY();
        float height = animatedView.getHeight();

        if ( up )
            animation = ValueAnimator.ofFloat( from, y - height );
        else
            animation = ValueAnimator.ofFloat( from, y + height );

        // Each slide lasts 350 ms.
        animation.setDuration( 350 );

        animation.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate( final ValueAnimator animation)
            {
                // Each frame moves the panel to the animated value, so the panel's Y follows the
                // animator until it ends.
                animatedView.setY( (float) animation.getAnimatedValue() );
            }
        });
        animation.start();
        pickerAnimation = animation;

        pickerUp = up;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

}
