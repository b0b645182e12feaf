/*
 * Screen of sixteen colour buttons that all share one click handler. A click returns the tapped
 * button's tag string to the caller under "COLOR_PICKER_RESULT" with RESULT_OK, then closes the
 * screen. Pausing also closes it, so the picker never stays in the background waiting for a
 * choice.
 */
package com.jaldalio.ben.safenotespro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ColorPicker extends Activity {

    Button colorButton1;
    Button colorButton2;
    Button colorButton3;
    Button colorButton4;
    Button colorButton5;
    Button colorButton6;
    Button colorButton7;
    Button colorButton8;
    Button colorButton9;
    Button colorButton10;
    Button colorButton11;
    Button colorButton12;
    Button colorButton13;
    Button colorButton14;
    Button colorButton15;
    Button colorButton16;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker);

        // Every button id has to exist in activity_color_picker, because the following
        // setOnClickListener calls dereference each result.
        colorButton1 = findViewById(R.id.buttonColor1);
        colorButton2 = findViewById(R.id.buttonColor2);
        colorButton3 = findViewById(R.id.buttonColor3);
        colorButton4 = findViewById(R.id.buttonColor4);
        colorButton5 = findViewById(R.id.buttonColor5);
        colorButton6 = findViewById(R.id.buttonColor6);
        colorButton7 = findViewById(R.id.buttonColor7);
        colorButton8 = findViewById(R.id.buttonColor8);
        colorButton9 = findViewById(R.id.buttonColor9);
        colorButton10 = findViewById(R.id.buttonColor10);
        colorButton11 = findViewById(R.id.buttonColor11);
        colorButton12 = findViewById(R.id.buttonColor12);
        colorButton13 = findViewById(R.id.buttonColor13);
        colorButton14 = findViewById(R.id.buttonColor14);
        colorButton15 = findViewById(R.id.buttonColor15);
        colorButton16 = findViewById(R.id.buttonColor16);

        // One listener serves all sixteen buttons, and it tells them apart only by each view's
        // tag.
        colorButton1.setOnClickListener(colorClickListener);
        colorButton2.setOnClickListener(colorClickListener);
        colorButton3.setOnClickListener(colorClickListener);
        colorButton4.setOnClickListener(colorClickListener);
        colorButton5.setOnClickListener(colorClickListener);
        colorButton6.setOnClickListener(colorClickListener);
        colorButton7.setOnClickListener(colorClickListener);
        colorButton8.setOnClickListener(colorClickListener);
        colorButton9.setOnClickListener(colorClickListener);
        colorButton10.setOnClickListener(colorClickListener);
        colorButton11.setOnClickListener(colorClickListener);
        colorButton12.setOnClickListener(colorClickListener);
        colorButton13.setOnClickListener(colorClickListener);
        colorButton14.setOnClickListener(colorClickListener);
        colorButton15.setOnClickListener(colorClickListener);
        colorButton16.setOnClickListener(colorClickListener);
    }

    View.OnClickListener colorClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            Intent intent = new Intent();
            // The colour value comes from the button's tag in the layout, so each button needs a
            // tag set there.
            String colorHex = v.getTag().toString();
            intent.putExtra("COLOR_PICKER_RESULT", colorHex);
            // The result has to be set before finish() so the calling activity receives it with
            // RESULT_OK.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Finishing on pause means leaving the screen without choosing returns no colour, and the
     * caller gets the default cancelled result.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        finish();
    }
}
