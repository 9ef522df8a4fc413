/*
 * Lets the user pick one of three clean-ups of the app's files directory and run it from a menu
 * item. The three checkboxes act as a single choice: each click unchecks the other two and calls
 * invalidateOptionsMenu. That call re-runs onPrepareOptionsMenu, which enables the clear item only
 * while one box is checked. onCreate also shows the byte sizes of the whole files directory and of
 * its conversation folder. Picking the menu item runs the chosen clean-up and closes the screen.
 */
package net.cysadex.android.softphone;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;

import net.cysadex.android.helpers.LifeCycleHelper;

import org.apache.commons.io.FileUtils;

public class ClearDataActivity extends AppCompatActivity {

  protected CheckBox mClearAllDataCheckBox;
  protected CheckBox mClearAllDataButPreferencesCheckBox;
  protected CheckBox mClearExchangedFiles;

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.clear_data, menu);
    return true;
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {

    // Runs after every invalidateOptionsMenu from the checkbox listeners, so the clear item tracks
    // the current selection.
    if (mClearAllDataButPreferencesCheckBox.isChecked() || mClearExchangedFiles.isChecked() || mClearAllDataCheckBox.isChecked()) {
      menu.findItem(R.id.clear_data).setEnabled(true);
    } else {
      menu.findItem(R.id.clear_data).setEnabled(false);
    }
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.clear_data) {

      // The listeners leave at most one box checked, so the order of these tests only matters if
      // that rule is broken; all data would win.
      if (mClearAllDataCheckBox.isChecked()) {
        clearAllData();
      } else if (mClearAllDataButPreferencesCheckBox.isChecked()) {
        clearAllDataButPreferences();
      } else if (mClearExchangedFiles.isChecked()) {
        clearChannelsData();
      }

      // The screen closes after any clean-up; the shown sizes are not recomputed.
      finish();
    } else if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(getID("layout", "clear_data"));

    try {

      Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
      setSupportActionBar(toolbar);
      toolbar.setTitleTextColor(getResources().getColor(R.color.black));
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      Drawable drawable = getResources().getDrawable(R.drawable.ico_back_arrow_grey);
      getSupportActionBar().setHomeAsUpIndicator(drawable);

      mClearAllDataCheckBox = (CheckBox) findViewById(getID("id", "clearAllData"));
      // Clicking an already checked box unchecks it and also clears the others, leaving none
      // checked and the clear item disabled.
      mClearAllDataCheckBox.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          mClearAllDataButPreferencesCheckBox.setChecked(false);
          mClearExchangedFiles.setChecked(false);
          invalidateOptionsMenu();
        }
      });

      // Listeners refer to fields assigned further down; this works because clicks only arrive
      // after onCreate has assigned all three.
      mClearAllDataButPreferencesCheckBox = (CheckBox) findViewById(getID("id", "clearAllDataButPreferences"));
      mClearAllDataButPreferencesCheckBox.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          mClearAllDataCheckBox.setChecked(false);
          mClearExchangedFiles.setChecked(false);
          invalidateOptionsMenu();
        }
      });

      mClearExchangedFiles = (CheckBox) findViewById(getID("id", "clearExchangedFiles"));
      mClearExchangedFiles.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          mClearAllDataButPreferencesCheckBox.setChecked(false);
          mClearAllDataCheckBox.setChecked(false);
          invalidateOptionsMenu();
        }
      });
      TextView amountOfSpace = (TextView) findViewById(getID("id", "clearAllDataSize"));

      // do calculations
      amountOfSpace.setText(calculateAllData() + " bytes");

      TextView channelSpace = (TextView) findViewById(getID("id", "clearExchangedFilesSize"));

      // do calculations
      channelSpace.setText(calculateChannelSize() + " bytes");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public int getID(String type, String name) {
    return getResources().getIdentifier(name, type, getPackageName());
  }

  /**
   * cleanDirectory deletes everything inside the files directory but keeps the directory itself.
   */
  public void clearAllData() {
    File f = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir().getPath());
    try {
      FileUtils.cleanDirectory(f);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Like clearAllData, but the account's settings that a start logs in from (rawSettings.ser and
   * devProvSettings.ser, see RESTFulHelper.logASPlusWithCache) stay. The shared preferences are
   * outside the files directory.
   */
  public void clearAllDataButPreferences() {
    File f = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir().getPath());
    try {
      // Only top-level entries are tested by name; every other entry is force-deleted,
      // subdirectories with all their contents.
      for (File file : f.listFiles()) {
        if (!file.getName().equals("rawSettings.ser") && !file.getName().equals("devProvSettings.ser")) {
          FileUtils.forceDelete(file);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void clearChannelsData() {
    // Only the conversation folder is emptied; the folder itself stays.
    File f = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir().getPath() + File.separator + "conversation");
    try {
      FileUtils.cleanDirectory(f);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public long calculateAllData() {
    File f = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
    long size = FileUtils.sizeOfDirectory(f);
    return size;
  }

  /**
   * Uses the same folder path as clearChannelsData, so the size shown is what that clean-up
   * removes.
   */
  public long calculateChannelSize() {
    File f = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir().getPath() + File.separator + "conversation");
    long size = FileUtils.sizeOfDirectory(f);
    return size;
  }
}
