package com.hulab.debugkit;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quabelio.android.lazarus.imt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DebugKit library's fragment (com.hulab.android:debugkit, not served on Maven Central).
 * One button per debug function; a press runs it and writes its result, or the exception it
 * threw, to the console.
 */
public class DevToolFragment extends Fragment {
    private static final String DEBUG_TAG = "DevToolFragment";
    private final List<DebugFunction> functions = new ArrayList<>();
    private TextView console;

    /** Call before the fragment is added. */
    public void setFunctions(List<DebugFunction> list) {
        // Replaces the list rather than adding to it. Buttons are built from it only in
        // onCreateView, so a later call does not change buttons already shown.
        functions.clear();
        functions.addAll(list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dev_tool, container, false);
        console = root.findViewById(R.id.dev_tool_console);
        LinearLayout buttons = root.findViewById(R.id.dev_tool_buttons);
        for (DebugFunction fn : functions) {
            // Links each function to this fragment so that its log() calls reach the console.
            fn.setDevToolFragment(this);
            Button button = new Button(inflater.getContext());
            button.setText(fn.title);
            // The press runs call() on the main thread, so a slow function blocks the UI until it
            // returns.
            button.setOnClickListener(v -> run(fn));
            buttons.addView(button);
        }
        return root;
    }

    private void run(DebugFunction fn) {
        try {
            log(fn.call());
        } catch (Exception e) {
            log(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    public void log(String message) {
        // String.valueOf turns a null result into "null", since Log.d refuses a null message. The
        // console line shows "null" too.
        Log.d(DEBUG_TAG, String.valueOf(message));
        // console is null before onCreateView, so earlier messages go only to logcat.
        if (console != null) {
            console.append(message + "\n");
        }
    }
}
