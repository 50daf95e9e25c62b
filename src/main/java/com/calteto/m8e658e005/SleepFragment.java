/*
 * Sleep-timer screen: the user picks hours (0 to 23) and minutes (0 to 59), and the total in
 * milliseconds goes to ConfigSingleton.setCountDownTimer, which owns the real timer. The fragment
 * runs its own CountDownTimer only to display the time left. When the view is rebuilt while the
 * config still holds a timer, the display resumes from getCountDownRemains. The one button
 * switches between the picker mode and the countdown mode through showPickers and hidePickers.
 */
package com.calteto.m8e658e005;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {
    View rootView;
    NumberPicker hours;
    NumberPicker minutes;
    TextView sleepTimer;
    Button timerBtn;
    /**
     * Display-only countdown, separate from the config's timer; set to null when it finishes.
     */
    CountDownTimer countDownTimer;
    ConfigSingleton config;
    TextView hourText;
    TextView minuteText;

    public SleepFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sleep, container, false);

        hours = rootView.findViewById(R.id.hourPicker);
        minutes  = rootView.findViewById(R.id.minutePicker);
        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);

        // Wrapping is off so scrolling stops at 0 and at the maximum instead of jumping from 23
        // back to 0.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = rootView.findViewById(R.id.sleepTimerView);
        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // Check if the user set a prior timer, if so hide the pickers and start the counter
        if (config.getCountDownTimer() != null) {
            hidePickers();

            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button text that hidePickers and showPickers set marks which mode is
                // showing.
                if (timerBtn.getText() == "Stop") {
                    showPickers();

                    // Both timers are cancelled: the config's, which holds the real timer, and the
                    // local one, which only drives the display.
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();

                    showMsg();

                    // The same total goes to the config and to the display: 1 hour 30 minutes is
                    // 3,600,000 + 1,800,000 = 5,400,000 ms.
                    config.setCountDownTimer(
                            TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext()
                    );

                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return rootView;
    }

    private void startTimer(long start) {
        // Ticks once a second to refresh the text.
        countDownTimer = new CountDownTimer(start, 1000) {
            public void onTick(long millisUntilFinished) {
                // Formats the time left as hours, minutes and seconds by removing the whole units
                // already counted: 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720
                // = 5 seconds, so "01:02:05".
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours
                                (millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds
                                (millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes
                                (millisUntilFinished)));

                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Clearing the field lets onDestroyView skip the cancel once the countdown has
                // ended.
                countDownTimer = null;
                showPickers();
            }
        };

        countDownTimer.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * Confirms the timer was set; the OK button only closes the dialog.
     */
    public void showMsg() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle("Sleep Timer Set");
        alert.setMessage("Your sleep timer has been set.");
        alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alert.create().show();
    }

    /**
     * The next view starts its own countdown from the config's timer.
     */
    @Override
    public void onDestroyView() {
        // Only the display countdown is cancelled; the config's timer keeps running.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
