/*
 * Shows the first how-to-use layout and has no other behaviour.
 */
package com.drasavik.facebookvideodownloader;

import android.app.Activity;
import android.os.Bundle;

public class HowUse1 extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.how_to_use);
    }
}
