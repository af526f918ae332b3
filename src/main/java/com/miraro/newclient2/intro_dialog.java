/*
 * Dialog offering a brief introduction through three buttons: one opens the introduction screen,
 * one opens the help list, and OK removes the dialog. onCreateView inflates the layout and sends
 * all three clicks to onClick, which picks the action by view id.
 */
package com.miraro.newclient2;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class intro_dialog extends DialogFragment implements View.OnClickListener {

    private Intent intentIntro,intentGuide;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.intro_dialog,null);

        // getDialog returns a dialog only when the fragment is shown as one; if the fragment is
        // embedded in a layout, it is null here.
        getDialog().setTitle(getResources().getString(R.string.brief_intro));

        v.findViewById(R.id.b_intro_doc).setOnClickListener(this);
        v.findViewById(R.id.b_intro_vid).setOnClickListener(this);
        v.findViewById(R.id.b_intro_ok).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View view) {
        // Both intents are rebuilt from the current activity on every click; only the one that
        // matches the pressed button is started.
        intentIntro = new Intent(getActivity(),introduction.class);
        intentGuide = new Intent(getActivity(),help.class);
        switch(view.getId()){
            case R.id.b_intro_vid:
                startActivity(intentIntro);
                break;
            case R.id.b_intro_doc:
                startActivity(intentGuide);
                break;
            case R.id.b_intro_ok:
                // Removing the fragment in a transaction takes it and its dialog off the screen.
                getActivity().getFragmentManager().beginTransaction().remove(this).commit();
                break;
            default:break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog){
        super.onCancel(dialog);
    }
}
