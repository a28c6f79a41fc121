/*
 * A debug screen that puts three things into one text view: the periodic update work's Future, the
 * default preference entries with their values and runtime types, and the last saved stack trace.
 * Three buttons act on the same stores. One opens a dialog that writes a typed key/value pair to
 * the default SharedPreferences. One toasts the current WorkInfo list for the unique work. One
 * empties the saved stack trace. The text is built only in onCreate, so changes made by the
 * buttons show up only after the screen is created again.
 */
package com.prideto.redditwallpaper2;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.work.WorkManager;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Undocumented, debug-only helper view with flexible functionality.
 */
public class DebugView extends AppCompatActivity {
  // Show a message with the current state of the periodic work operation.
  private void showWorkInfo() {
    // Work is looked up by this unique name; onCreate reads the same name again.
    final String mTag = "UpdateWorkPeriodic";

    WorkManager workManager = WorkManager.getInstance(this);
    // The Future is raw. get() below blocks the UI thread until WorkManager returns the list of
    // WorkInfo objects for the name.
    Future info = workManager.getWorkInfosForUniqueWork(mTag);
    // A failure while reading the work's state is shown as "null" instead of closing the debug
    // screen.
    try {
      Toast.makeText(this, info.get().toString(), Toast.LENGTH_SHORT).show();
    } catch (NullPointerException | InterruptedException | ExecutionException e) {
      Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
    }
  }

  // Show a dialog to inject a new key:value pair into SharedPreferences
  private void showEditPrefsDialog() {
    AlertDialog.Builder editDialog = new AlertDialog.Builder(this);
    editDialog.setTitle("[DEBUG] Edit SharedPreferences");
    View dialogView = getLayoutInflater().inflate(R.layout.dialog_debug_inputtext, null);
    // Both fields come from the inflated dialog layout before the dialog is built. They are read
    // only when OK is pressed.
    TextInputEditText keyText = dialogView.getRootView().findViewById(R.id.debug_pref_key);
    TextInputEditText valueText = dialogView.getRootView().findViewById(R.id.debug_pref_value);
    editDialog.setView(dialogView);
    // Typing rule for the value: exactly "true" or "false" is stored as a boolean. Text that
    // Integer.parseInt accepts is stored as an int, so "42" gives 42 and "-7" gives -7. Anything
    // else, such as "4.5" or "TRUE", is stored as a String after a toast showing the parse error.
    // An existing key is overwritten; the only sign of this is a warning toast.
    editDialog.setPositiveButton("OK", (dialog, which) -> {
      String key = keyText.getText().toString();
      String value = valueText.getText().toString();
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
      if (SharedPrefs.hasKey(key)) {
        Toast.makeText(this,"Key exists, overwriting key: " + key, Toast.LENGTH_SHORT).show();
      }
      // Check if boolean value
      if (value.equals("true") || value.equals("false")) {
        boolean booleanValue = Boolean.valueOf(value);
        editor.putBoolean(key, booleanValue);
        editor.apply();
      } else {
        try {
          // Numbers outside the int range, such as "3000000000", also throw here and end up stored
          // as a String.
          int intValue = Integer.parseInt(value);
          editor.putInt(key, intValue);
          editor.apply();
        } catch (NumberFormatException e) {
          Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
          editor.putString(key, value);
          editor.apply();
        }
      }
    });
    editDialog.setNegativeButton(App.getStr(android.R.string.cancel), (dialog, which) -> dialog.cancel());
    Dialog dialog = editDialog.create();
    // Asks for the soft keyboard to open together with the dialog, so the key field can be typed
    // into at once.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    dialog.show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so it is in place when the window is created.
    setTheme(R.style.AppTheme_Fragment);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.debug_view);
    supportInvalidateOptionsMenu();

    Button injectKeyButton = findViewById(R.id.b_debug_inject);
    Button previewWIButton = findViewById(R.id.b_debug_preview);
    Button clearStackButton = findViewById(R.id.b_debug_period);

    StringBuilder keys = new StringBuilder();

    String mTag = "UpdateWorkPeriodic";
    // Only the Future's toString and its cancelled flag are shown here, without waiting for its
    // result. The WorkInfo list itself is shown by the preview button.
    Future liveinfo = WorkManager.getInstance(this).getWorkInfosForUniqueWork(mTag);
    keys.append(mTag).append(" WorkInfo:\n").append(liveinfo.toString()).append("\nisCancelled: ").append(liveinfo.isCancelled()).append("\n\n");

    // Show all app prefs keys:values
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

    // Each entry is written as "[key] value (class)", so an int, boolean or String stored through
    // the dialog can be told apart.
    for (Map.Entry<String, ?> entry : sharedPrefs.getAll().entrySet()) {
      // Skip keys starting with the package prefix
      if (!entry.getKey().startsWith("com.example")) {
        keys.append("[").append(entry.getKey()).append("] ").append(entry.getValue().toString()).append(" (").append(entry.getValue().getClass()).append(")").append("\n\n");
      }
    }
    // Show latest stack trace
    keys.append("LATEST STACK TRACE\n").append(sharedPrefs.getString("latestStackTrace","No stack traces")).append("\n\n");
    TextView keysText = findViewById(R.id.keys);
    keysText.setText(keys);

    injectKeyButton.setOnClickListener(view -> showEditPrefsDialog());
    previewWIButton.setOnClickListener(view -> showWorkInfo());
    // Sets the trace to an empty string, not removing the key. The summary then shows an empty
    // section rather than the "No stack traces" default, and only after the screen is recreated.
    clearStackButton.setOnClickListener(view -> SharedPrefs.setString("latestStackTrace", ""));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The action bar's home button closes this screen.
    if (id == android.R.id.home) {
      finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }
}
