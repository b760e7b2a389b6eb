/*
 * Lets the user supply a video link, either typed or pasted from the clipboard, and opens the
 * download screen with it. The paste button fills the input field only when the clipboard holds
 * plain text containing one of three accepted substrings. The Ok button reads whatever is in that
 * field, so the two buttons share it as their only state. A third button opens the help screen.
 */
package com.drasavik.facebookvideodownloader.ui.dashboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.drasavik.facebookvideodownloader.DownloadView;
import com.drasavik.facebookvideodownloader.HowUse2;
import com.drasavik.facebookvideodownloader.R;

public class DashboardFragment extends Fragment {

    private TextInputEditText inputLink;
    private Button Paste;
    private Button Ok;
    private Button button;
    /**
     * Written and read only by go(), with the text taken at the moment Ok is pressed.
     */
    private String DLink;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dashboard, container, false);

       inputLink  =  root.findViewById(R.id.inputLink);
       Paste      =  root.findViewById(R.id.pasteBtn);
       Ok         =  root.findViewById(R.id.OkBtn);

        Paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkLink();
            }
        });

        Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               go();
            }
        });

        button  =  root.findViewById(R.id.howtouse2);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), HowUse2.class);
                startActivity(intent);
            }
        });
        return root;
    }

    //checking link  ////////////////////////////
    public void checkLink(){
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        if(!clipboard.hasPrimaryClip()) {
            return;
        }

        ClipDescription description = clipboard.getPrimaryClipDescription();

        // Clips of any other type return silently, with no message to the user.
        if(!description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)){
            return;
        }

        ClipData clip = clipboard.getPrimaryClip();
        // Only the first item of a multi-item clip is read.
        String linkPaste = clip.getItemAt(0).getText().toString();

        //checking if it is a facebook or instagram link or not/////////////////
        if(!linkPaste.contains("facebook.com") && !linkPaste.contains("fb") && !linkPaste.contains("instagram.com")){
            Toast.makeText(getContext(),"Your link is invalid!", Toast.LENGTH_LONG).show();
            return;
        }

        // Replaces anything already typed in the field.
        inputLink.setText(linkPaste);
    }


    //opens the download screen for the entered link /////////////////////////////////////
    public void go(){
        DLink = inputLink.getText().toString();

        // Typed links skip the substring check that checkLink applies, and whitespace-only text is
        // not empty, so it passes.
        if(DLink.isEmpty()){
            Toast.makeText(getContext(), "Please add video link!", Toast.LENGTH_SHORT).show();
        }else{
            Intent intent1 = new Intent(getContext(), DownloadView.class);
            // The text is passed unchanged under the extra key "UrlLink".
            intent1.putExtra("UrlLink", DLink);
            startActivity(intent1);
        }
    }
}
