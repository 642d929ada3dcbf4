/*
 * Backup-and-restore menu that shows a three-cell grid for photos, contacts and calendars and
 * opens the matching screen when a cell is tapped. getItems builds the rows that SimpleAdapter
 * binds, and the click listener maps the tapped position back to an activity, so the order of the
 * two must stay in step.
 */
package com.velrelin.yuwei.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.CustomActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class BackupAndRestoreActivity extends CustomActivity {
  static final String TAG = "BackupAndRestoreActivity";

  private GridView gridview;


  @Override
  protected void setContentView() {
    setContentView(R.layout.activity_backup_restore, true);
    setToolbarTitle(R.string.item_backup_restore);
  }

  @Override
  protected void initViews() {
    super.initViews();
    gridview = (GridView) findViewById(R.id.gridview);
    // The key array must match the map keys set in createItem; each key is bound to the view id at
    // the same index.
    SimpleAdapter saImageItems = new SimpleAdapter(this, getItems(), R.layout.gridview_item,
        new String[] { "item_image", "item_text" },
        new int[] { R.id.item_image, R.id.item_text });
    gridview.setAdapter(saImageItems);
    gridview.setOnItemClickListener(new ItemClickListener());
  }

  private ArrayList<HashMap<String, Object>> getItems() {
    ArrayList<HashMap<String,Object>> items = new ArrayList<HashMap<String, Object>>();
    // The order of this list sets the grid positions 0, 1 and 2 that ItemClickListener switches
    // on.
    items.add(createItem(R.drawable.icon_data_photo, R.string.item_photos));
    items.add(createItem(R.drawable.icon_data_contact, R.string.item_contacts));
    items.add(createItem(R.drawable.icon_data_calendar, R.string.item_calendars));
    return items;
  }

  private HashMap<String, Object> createItem(int iconRes, int textRes) {
    HashMap<String,Object> item = new HashMap<String, Object>();
    item.put("item_image", iconRes);
    item.put("item_text", getString(textRes));

    return item;
  }

  private class ItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Positions outside 0 to 2 match no case and do nothing.
      switch (position) {
        case 0:
          IntentBuilder.startActivity(BackupAndRestoreActivity.this, PhotoAlbumActivity.class);
          break;
        case 1:
          IntentBuilder.startActivity(BackupAndRestoreActivity.this, ContactActivity.class);
          break;
        case 2:
          IntentBuilder.startActivity(BackupAndRestoreActivity.this, CalendarActivity.class);
          break;
      }
    }
  }
}
