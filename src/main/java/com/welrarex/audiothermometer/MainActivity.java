/*
 * Records microphone audio on a background thread, feeds it in fixed blocks to native code that
 * builds segments and runs them through a weighted network, and copies native results into direct
 * buffers that the custom view draws. The toggle button cycles a state of 0 (idle), 1 (recording)
 * and 2 (stopped with results kept); the next press resets and returns to 0. Weights are read from
 * an asset once in onCreate and handed to init before any measurement. refreshView fills the
 * shared buffers under the frameBuffer lock and posts them to the UI thread. The billing manager's
 * unlock callback switches the view to upgraded mode and hides the upgrade button.
 */
package com.welrarex.audiothermometer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, UpgradeBillingManager.UpgradeListener {
    NetView netView;
    Button toggleButton;
    Button infoButton;
    Button upgradeButton;

    UpgradeBillingManager upgradeManager;

    private AudioRecord recorder;

    /**
     * Used both to open the recorder and to advance position: each 2048-sample block adds 2048 /
     * 24000 ≈ 0.0853 s.
     */
    int sampleRate = 24000;

    private Thread recordThread;

    /**
     * Written on the UI thread by onClick and onPause and read by recordLoop's while condition on
     * the record thread, so it is volatile; the loop ends as soon as it stops being 1.
     */
    volatile int state = 0;

    // Used to load the 'native-lib' library on application startup.
    static {
        System.loadLibrary("native-lib");
    }

    /**
     * Holds one recorder read of 4096 bytes, which is 2048 16-bit samples; onCreate fails if the
     * platform's minimum record buffer is larger than this.
     */
    final ByteBuffer audioBuffer = ByteBuffer.allocateDirect(4096);
    /**
     * The view reads every result buffer as floats, so the sizes in floats are 200 here, then 800,
     * 1400, 2400, 2 and 14 for the buffers below.
     */
    final ByteBuffer frameBuffer = ByteBuffer.allocateDirect(200 * 4);
    final ByteBuffer bandBuffer = ByteBuffer.allocateDirect(3200);
    final ByteBuffer energyBuffer = ByteBuffer.allocateDirect(5600);
    final ByteBuffer outputBuffer = ByteBuffer.allocateDirect(9600);
    final ByteBuffer summaryBuffer = ByteBuffer.allocateDirect(2 * 4);
    final ByteBuffer labelBuffer = ByteBuffer.allocateDirect(14 * 4);
    /**
     * Seconds of audio recorded since the last reset, advanced per block in recordLoop and passed
     * to the view.
     */
    float position;

    /**
     * Call order on the Java side: init once with the weights, reset per measurement, newSegment
     * per block, preProcessSegment and processSegment every 28 blocks, and getView1 to copy
     * results out.
     */
    public native void reset();
    public native int newSegment(ByteBuffer audioBuffer, boolean stereo);
    public native int preProcessSegment();
    public native int processSegment(ByteBuffer weights);
    public native void getView1(ByteBuffer frameBuffer, ByteBuffer bandBuffer, ByteBuffer energyBuffer, ByteBuffer outputBuffer, ByteBuffer labelBuffer, ByteBuffer summaryBuffer);
    public native void init(ByteBuffer weights);

    ByteBuffer weights;

    @Override
    public void onClick(View v) {
        // Only one of these branches runs per press, because state does not change until the
        // increment below.
        if(state == 0) {
            startRecording();
            // The microphone could not be opened, so the app stays idle.
            if(recorder == null) {
                return;
            }
        }
        if(state == 1) {
            stopRecording();
        }
        if(state == 2) {
            resetMeasurement();
        }
        // 0 becomes 1, 1 becomes 2, and 2 wraps back to 0.
        state = (state + 1) % 3;
        // The record thread starts only now, so recordLoop's first check already sees state 1.
        if(state == 1) {
            recordThread.start();
        }
        updateButtonText();
        // dt 0 redraws the view at once so it matches the new state.
        refreshView(0.0f);
    }

    private boolean permissionGranted = false;
    private String[] permissions = { Manifest.permission.RECORD_AUDIO };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 200 is the one onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(this, permissions, 200);
        } else {
            Log.e("LOG_TAG", "Already have permission..");
            //granted!
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(getResources().getColor(R.color.colorBG));
        }

        setContentView(R.layout.activity_main);
        toggleButton = findViewById(R.id.toggleButton);
        infoButton = findViewById(R.id.infoButton);
        upgradeButton = findViewById(R.id.upgradeButton);
        netView = findViewById(R.id.netview);
        netView.setUpgrade(false);

        upgradeManager = new UpgradeBillingManager(this, this);

        toggleButton.setOnClickListener(this);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpgradeDialog();
            }
        });

        int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // Startup fails here if one 24 kHz mono 16-bit minimum buffer would not fit in
        // audioBuffer.
        if(bufferSize > audioBuffer.limit()) {
            throw new RuntimeException("too small buffer");
        }
        // Native order lets the native code and the asFloatBuffer views read the same floats in
        // the platform's layout.
        audioBuffer.order(ByteOrder.nativeOrder());
        frameBuffer.order(ByteOrder.nativeOrder());
        bandBuffer.order(ByteOrder.nativeOrder());
        energyBuffer.order(ByteOrder.nativeOrder());
        outputBuffer.order(ByteOrder.nativeOrder());
        labelBuffer.order(ByteOrder.nativeOrder());
        summaryBuffer.order(ByteOrder.nativeOrder());

        AssetManager assetManager = getAssets();
        InputStream istr;
        ByteArrayOutputStream bos;
        try {
            istr = assetManager.open("weights194");
            // The chunk buffer and the direct weights buffer are both sized from available(); the
            // loop then copies chunks until end of stream.
            int n = istr.available();

            Log.e("LOG_TAG", "Loading weights: " + n);

            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[n];
            int nRead;
            while ((nRead = istr.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, nRead);
                Log.e("nRead:", "" + nRead);
            }
            bos.flush();
            weights = ByteBuffer.allocateDirect(n);
            weights.order(ByteOrder.nativeOrder());
            weights.put(bos.toByteArray());
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // init must run before resetMeasurement so the native side is set up before it is reset.
        init(weights);
        resetMeasurement();
        updateButtonText();
    }

    private void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.help, null);
        Button okButton = dialogView.findViewById(R.id.ok_button);

        RadioButton celsiusRadio = dialogView.findViewById(R.id.radioButton1);
        RadioButton fahrenheitRadio = dialogView.findViewById(R.id.radioButton2);

        // The radio is checked before the listeners are attached, so this initial selection writes
        // nothing back.
        boolean usesFahrenheit =
                super.getPreferences(Context.MODE_PRIVATE).getBoolean("usesFahrenheit", false);
        if(usesFahrenheit) {
            fahrenheitRadio.setChecked(true);
        } else {
            celsiusRadio.setChecked(true);
        }

        // Switching units fires both listeners, one unchecked and one checked; both write the same
        // value, e.g. picking Fahrenheit gives !false and true.
        celsiusRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sp = MainActivity.super.getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("usesFahrenheit", !isChecked);
                edit.apply();
                netView.loadPreferences();
            }
        });

        fahrenheitRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sp = MainActivity.super.getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("usesFahrenheit", isChecked);
                edit.apply();
                netView.loadPreferences();
            }
        });

        TextView upgradeText = dialogView.findViewById(R.id.help_upgrade);
        // The upgrade note is shown only once the view is in upgraded mode.
        if(!netView.upgraded) {
            upgradeText.setVisibility(View.GONE);
        } else {
            upgradeText.setVisibility(View.VISIBLE);
        }

        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // The listener closes over the final dialog, so it can be attached only after create.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    private void showUpgradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.upgrade, null);
        TextView priceText = dialogView.findViewById(R.id.price_text);
        Button cancelButton = dialogView.findViewById(R.id.cancel_button);
        Button upgradeBtn = dialogView.findViewById(R.id.upgrade_button);

        String priceString = upgradeManager.getUpgradeDescription();
        // Without a ready connection or a price string, the purchase button is disabled and
        // greyed.
        if(!upgradeManager.isReady() || priceString == null) {
            priceText.setText(String.format("Price: %s", "Not connected to play store..."));
            upgradeBtn.setEnabled(false);
            upgradeBtn.setBackgroundColor(getResources().getColor(R.color.colorBGdisabled));
            upgradeBtn.setTextColor(getResources().getColor(R.color.colorTextDisabled));
        } else {
            priceText.setText(String.format("Price: %s", priceString));
            upgradeBtn.setEnabled(true);
            upgradeBtn.setBackgroundColor(getResources().getColor(R.color.colorBG));
            upgradeBtn.setTextColor(getResources().getColor(R.color.colorText));
        }
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        dialog.show();


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        upgradeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes right away; a completed purchase arrives later through
                // onUpgradeUnlocked.
                upgradeManager.launchPurchaseFlow(MainActivity.this);
                dialog.cancel();
            }
        });
    }

    private synchronized void startRecording() {
        // A missing permission is only logged; onClick decides whether recording went ahead by
        // checking recorder for null.
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.e("LOG_TAG", "no permission...");
        }
        recorder = createRecorder(sampleRate, AudioFormat.ENCODING_PCM_16BIT);
        if(recorder == null) {
            return;
        }
        recorder.startRecording();
        // Four full buffers are read and dropped before the loop begins; the first loop read
        // overwrites them.
        for(int i = 0; i < 4; i++) {
            recorder.read(audioBuffer, 4096);
        }

        // The thread is created here but started in onClick only after state has become 1.
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordLoop(true);
            }
        }, "AudioRecorder Thread");
    }

    private void recordLoop(boolean stereo) {
        int nHops = 0;
        int nSec = 0;
        while (state == 1) {
            // Locked on the activity, like startRecording and stopRecording, so the recorder is
            // not stopped and released in the middle of a read.
            synchronized (this) {
                // With stereo true this is 2048 * 2 = 4096 bytes, exactly filling audioBuffer.
                int size = 2048 * (stereo ? 2 : 4);
                int ret = recorder.read(audioBuffer, size);
                if(size != ret) {
                    Log.e("LOG_TAG", "mismatch!!!!!!!!!!!");
                }
            }

            newSegment(audioBuffer, stereo);
            nHops++;

            // The first four blocks after starting only count as pre-roll; after that every 28
            // blocks form one segment. Example: blocks 1–4 are pre-roll, blocks 5–32 complete the
            // first segment.
            if(nSec == 0 && nHops == 4) {
                nHops = 0;
                //skip pre-roll..
                nSec = 1;
            }
            //28 hops * 2048 samples/hop = 57344 samples
            if(nHops == 28) {
                // Preprocessing runs on the record thread; only processSegment moves to its own
                // thread at urgent audio priority so reading can go on.
                preProcessSegment();
                //process in a separate thread!
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                        processSegment(weights);
                    }
                });
                t.start();
                nHops = 0;
            }
            // Fraction of the current segment gathered, e.g. 14 hops gives 0.5; held at 0 during
            // pre-roll.
            float dt = nHops/28.0f;
            if(nSec == 0) {
                dt = 0.0f;
            }
            refreshView(dt);

            position += 2048.0f / sampleRate;
        }
    }

    private synchronized void stopRecording() {
        // Waits on the activity lock for any read in progress; the loop then exits once onClick or
        // onPause moves state off 1.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recordThread = null;
        }
    }

    private void resetMeasurement() {
        // Clears native measurement state and the elapsed time shown by the view.
        reset();
        position = 0.0f;
    }

    private void updateButtonText() {
        if(state == 0) {
            toggleButton.setText(R.string.not_recording);
        }
        if(state == 1) {
            toggleButton.setText(R.string.recording);
        }
        if(state == 2) {
            toggleButton.setText(R.string.reset);
        }
    }

    AudioRecord createRecorder(int rate, int audioFormat) {
        AudioRecord tmp = null;
        try {
            Log.d("LOG_TAG", "Attempting rate " + rate + "Hz, bits: " + audioFormat);
            int minBufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, audioFormat);
            if (minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                int bufferSize;
                if(audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
                    // Buffer sizes are in bytes; any other format gets twice the 16-bit size.
                    bufferSize = 393216;
                } else {
                    bufferSize = 786432;
                }
                if(bufferSize < minBufferSize) {
                    // This exception is caught below like any other failure, so the method returns
                    // null instead of throwing.
                    throw new RuntimeException("too small buffer");
                }
                // check if we can instantiate and have a success
                tmp = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, audioFormat, bufferSize);

                // Returns the recorder only when it initialised; every failure path is logged and
                // ends in null.
                if (tmp.getState() == AudioRecord.STATE_INITIALIZED)
                    return tmp;
                else
                    Log.e("LOG_TAG", "not initialized");
            } else {
                Log.e("LOG_TAG", "bad value");
            }
        } catch (Exception e) {
            Log.e("LOG_TAG", "crash" + rate, e);
        }
        Log.e("LOG_TAG", "return null");
        return null;
    }

    void refreshView(final float dt) {
        // Called from both the record thread and the UI thread; the frameBuffer lock covers all
        // six buffers, so the view never sees them while native code is filling them.
        synchronized (frameBuffer) {
            getView1(frameBuffer, bandBuffer, energyBuffer, outputBuffer, labelBuffer, summaryBuffer);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (frameBuffer) {
                    // asFloatBuffer views share the direct buffers' contents and byte order, so
                    // the view sees the latest native results.
                    netView.updateBuffers(frameBuffer.asFloatBuffer(),
                            bandBuffer.asFloatBuffer(),
                            energyBuffer.asFloatBuffer(),
                            outputBuffer.asFloatBuffer(),
                            labelBuffer.asFloatBuffer(),
                            summaryBuffer.asFloatBuffer(),
                            position, dt);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing while recording stops the microphone and leaves results in the stopped state, so
        // the button shows reset on return.
        if(state == 1) {
            stopRecording();
            state = 2;
        }
        updateButtonText();
        refreshView(0.0f);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 200 updates the flag; an empty or denied result finishes the activity.
        if (requestCode == 200) permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (!permissionGranted) finish();
        else {
            Log.e("LOG_TAG", "Got permission!");
            // User agreed
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so an unlock is picked up even if the purchase finished while the
        // activity was away.
        upgradeManager.restorePurchases();
    }

    @Override
    public void onUpgradeUnlocked() {
        // Called by the billing manager once the upgrade is owned; the upgrade button is then
        // hidden.
        netView.setUpgrade(true);
        upgradeButton.setVisibility(View.GONE);
    }
}
