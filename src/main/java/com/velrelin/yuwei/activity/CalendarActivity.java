/*
 * Backs up the device's calendar events to an SMB share as JSON files, and restores or deletes
 * those backups from a pull-to-refresh list. A backup reads the Events provider in queryEvents and
 * writes every row in exportEvents, naming the file from a timestamp plus the event count.
 * loadCalendars lists the matching files and getEventFileInfo parses each name; updateListView
 * swaps the results into infos, the list the adapter renders, and then sorts them newest first.
 * Restore parses the JSON in readEvents and inserts every event into the first writable calendar
 * in addEvent. Restore and delete each ask for confirmation, then queue their work on
 * MyMainActivity.FILE_LIST behind a progress dialog.
 */
package com.velrelin.yuwei.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnorex.library.adapter.CustomAdapter;
import com.ralnorex.library.adapter.ViewHolder;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.CustomActivity;
import com.velrelin.yuwei.filter.SmbDbFileFilter;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarActivity extends CustomActivity {

    /**
     * 日历事件备份管理
     */
    static final String TAG = "CalendarActivity";

    /**
     * Produces 14-digit timestamps, from year down to seconds, that begin every backup file name.
     */
    @SuppressLint("SimpleDateFormat")
    static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * The same charset is used when writing in exportEvents and when reading in readEvents, so a
     * backup decodes the way it was written.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * The backing list of mAdapter, which is built over this same instance. It must therefore be
     * changed in place (clear/addAll), on the UI thread, and followed by notifyDataSetChanged.
     */
    private ArrayList<EventFileInfo> infos;
    // 检索文件的过滤器
    private SmbDbFileFilter fileFilter;

    // View: 日历备份文件列表
    private PullToRefreshListView mListView;
    // View: 空信息
    private View emptyView;
    // View: 显示进度条
    private View progressView;

    private CustomAdapter<EventFileInfo> mAdapter;
    /**
     * A pull-down gesture reloads the backup listing. initListView turns pulling off, and
     * sortCurrentList turns it back on after each load finishes.
     */
    private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            MyLog.v(TAG, ">>>>>>>>>> PullToRefresh ..........");
            CalendarActivity.this.loadCalendars();
        }
    };

    /**
     * infos is created here, before initData, so the adapter can be built over a non-null list.
     */
    public CalendarActivity() {
        infos = new ArrayList<EventFileInfo>();
    }

    /**
     * Reuses the activity_contact layout; initViews and initData look up empty_view, progress_view
     * and listview in it.
     */
    @Override
    protected void setContentView() {
        // 设置contentView
        setContentView(R.layout.activity_contact, true);
        // 设置Toolbar的标题
        setToolbarTitle(R.string.item_calendars);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // 绑定View
        emptyView = findViewById(R.id.empty_view);
        progressView = findViewById(R.id.progress_view);
        // Stays visible until updateListView hides it after the first listing finishes, whether or
        // not that listing succeeded.
        progressView.setVisibility(View.VISIBLE); // 显示progress进度条
    }

    @Override
    protected void initData() {
        super.initData();

        // 新建一个过滤器，过滤db文件
        fileFilter = new SmbDbFileFilter();

        // 绑定ListView
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        // 设置刷新事件监听器
        mListView.setOnRefreshListener(refreshListener);
        // 设置Adapter
        mAdapter = new CustomAdapter<EventFileInfo>(this, R.layout.calendar_item, infos) {
            // Binds one backup row. The label is the file's last-modified time, and the restore
            // and delete buttons capture this row's info, so each acts on that backup's path.
            @Override
            public void convert(ViewHolder holder, int position, final EventFileInfo info) {
                holder.setText(R.id.backup_time, StringUtils.formatDateString(CalendarActivity.this, info.modifiedDate));

                TextView operationView = (TextView) holder.getView(R.id.operation_restore);
                operationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRestoreCalendar(info);
                    }
                });

                TextView deleteView = (TextView) holder.getView(R.id.operation_delete);
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRemoveCalendar(info);
                    }
                });
            }
        };
        mListView.setAdapter(mAdapter);
        // 初始化listview
        initListView();
        // 加载日历备份文件列表
        loadCalendars();
    }

    /**
     * 初始化Option菜单项
     *
     * @param menu menu项
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.backup_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_backup is handled here and reports true; any other item returns the
        // superclass result.
        boolean isConsumed = true;
        switch (item.getItemId()) {
            case R.id.action_backup:
                // The menu path has no View, so null is passed.
                onBackup(null);
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return isConsumed;
    }

    private void showEmptyView(boolean show) {
        emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 是否要恢复某个日历备份文件
     */
    private void onRestoreCalendar(final EventFileInfo info) {
        // Nothing is restored until the user confirms; cancel only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.calendar_restore_confirm);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doRestore(info.filePath);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 删除某个日历备份文件
     *
     * @param info 该日历备份文件的具体信息
     */
    private void onRemoveCalendar(final EventFileInfo info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.operation_delete_confirm_message);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doRemoveCalendar(info.filePath);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Deletes the backup at filepath on the share, then reloads the listing. A missing file is not
     * an error: no toast is shown, but the list is still reloaded. Any exception shows the failure
     * toast and skips the reload. The progress dialog is hidden in finally in every case.
     */
    private void doRemoveCalendar(final String filepath) {
        showProgressDialog(R.string.operation_deleting);
        MyMainActivity.FILE_LIST.execute(new Runnable() {
            public void run() {
                try {
                    SmbFile smbFile = SmbBuilder.getSmbFile(filepath);
                    if (smbFile != null && smbFile.exists()) {
                        smbFile.delete();

                        showToast(R.string.delete_success);
                    }

                    // Reload the calendar backups.
                    loadCalendars();
                } catch (Exception e) {
                    e.printStackTrace();
                    MyLog.e(TAG, e.getMessage());
                    showToast(R.string.delete_fail);
                } finally {
                    hideProgressDialog();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 备份日历事件
     */
    public void onBackup(View v) {
        // 显示进度条
        showProgressDialog(R.string.calendar_in_backup);

        // Each exit path, including the early return for no events, hides the progress dialog.
        MyMainActivity.FILE_LIST.execute(new Runnable() {
            public void run() {
                // 根据授权情况，取出日历事件列表
                List<EventInfo> infos = queryEvents();
                // An empty list also results when READ_CALENDAR is not granted or the query
                // throws, because queryEvents catches both cases.
                if (infos.isEmpty()) {
                    showToast(R.string.calendar_no_record);
                    hideProgressDialog();
                    return;
                }

                try {
                    // 1、检查文件夹是否存在
                    SmbFile contactsDir = SmbBuilder.getSmbFile(GlobalConsts.SmbPath.SMB_CALENDAR_EVENTS_PATH);
                    // Creates the backup folder on first use so the file write has a parent.
                    if (!contactsDir.exists()) {
                        // 该路径不存在，需要先创建
                        contactsDir.mkdirs();
                    }
                    // 2、导出数据信息
                    exportEvents(infos);

                    showToast(R.string.calendar_backup_success);
                    // Reloads only after a successful export, so the new file appears in the list.
                    loadCalendars();
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.calendar_backup_fail);
                } finally {
                    hideProgressDialog();
                }
            }
        });
    }

    /**
     * 输出日历事件内容
     *
     * @param infos 日历事件列表
     */
    private void exportEvents(List<EventInfo> infos) throws Exception {
        SmbFile smbFile = null;
        OutputStream outputStream = null;
        // Holds the failure so it can be rethrown after the stream is closed in finally; callers
        // see the original exception.
        Exception ex = null;
        try {
            // Taken once per backup. Together with the event count it forms the name: a timestamp
            // T and 3 events give T_3.db under SMB_CALENDAR_EVENTS_PATH.
            String date = TIME_FORMAT.format(new Date());
            JSONArray jsonArr = new JSONArray();
            for (EventInfo info : infos) {
                JSONObject json = new JSONObject();
                json.put("title", info.title);
                json.put("location", info.location);
                json.put("decription", info.decription);
                json.put("startTime", info.startTime);
                json.put("endTime", info.endTime);
                json.put("allDay", info.allDay);
                json.put("status", info.status);
                json.put("timezone", info.timezone);
                // A recurring event has no endTime but a duration and a rule.
                json.put("duration", info.duration);
                json.put("rrule", info.rrule);
                // Putting at index length() appends, so the array order matches the provider
                // cursor order.
                jsonArr.put(jsonArr.length(), json);
            }

            // getEventFileInfo parses this name back: the text before '_' becomes fileName, and
            // the digits up to '.db' become numberCount.
            String path = GlobalConsts.SmbPath.SMB_CALENDAR_EVENTS_PATH + date + "_" + jsonArr.length() + ".db";
            smbFile = SmbBuilder.getSmbFile(path);
            outputStream = new SmbFileOutputStream(smbFile);
            // The whole array is written in one call as a single UTF-8 JSON text with no line
            // breaks.
            outputStream.write(jsonArr.toString().getBytes(ENCODING));
            outputStream.flush();
        } catch (Exception e) {
            // On any failure the partly written file is deleted from the share. A failure of that
            // cleanup is only printed, and the original exception is still rethrown.
            e.printStackTrace();
            // 手动删除
            if (null != smbFile) {
                try {
                    if (smbFile.exists()) {
                        smbFile.delete();
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
            ex = e;
        } finally {
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (null != ex) {
                throw ex;
            }
        }
    }

    /**
     * Reads every row of the Events provider into EventInfo objects. Returns an empty list when
     * READ_CALENDAR is not granted or when anything throws, so callers cannot tell those cases
     * apart from a calendar with no events.
     */
    private List<EventInfo> queryEvents() {
        List<EventInfo> eventInfos = new ArrayList<>();
        try {
            ContentResolver cr = this.getContentResolver();

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {

                // Column 0 is _ID, so the index constants below start at 1 and must match the
                // order of this array.
                String[] INSTANCE_PROJECTION = new String[]{
                    CalendarContract.Events._ID,
                    CalendarContract.Events.TITLE,
                    CalendarContract.Events.EVENT_LOCATION,
                    CalendarContract.Events.DESCRIPTION,
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND,
                    CalendarContract.Events.ALL_DAY,
                    CalendarContract.Events.STATUS,
                    CalendarContract.Events.EVENT_TIMEZONE,
                    CalendarContract.Events.DURATION,
                    CalendarContract.Events.RRULE,};
                // The indices for the projection array above.
                final int PROJECTION_TITLE_INDEX = 1;
                final int PROJECTION_LOCATION_INDEX = 2;
                final int PROJECTION_DESC_INDEX = 3;
                final int PROJECTION_START_DATE_INDEX = 4;
                final int PROJECTION_END_DATE_INDEX = 5;
                final int PROJECTION_ALL_DAY_INDEX = 6;
                final int PROJECTION_EVENT_STATUS_INDEX = 7;
                final int PROJECTION_EVENT_TIMEZONE_INDEX = 8;
                final int PROJECTION_DURATION_INDEX = 9;
                final int PROJECTION_RRULE_INDEX = 10;

                // No selection and no sort order are given, so every event across all calendars is
                // returned in provider order.
                Cursor cur = cr.query(CalendarContract.Events.CONTENT_URI, INSTANCE_PROJECTION, null, null, null);
                // Every column is read with getString, so numeric values such as DTSTART millis
                // and ALL_DAY are kept as their string forms.
                while (cur.moveToNext()) {
                    EventInfo info = new EventInfo();
                    info.title = cur.getString(PROJECTION_TITLE_INDEX);
                    info.location = cur.getString(PROJECTION_LOCATION_INDEX);
                    info.decription = cur.getString(PROJECTION_DESC_INDEX);
                    info.startTime = cur.getString(PROJECTION_START_DATE_INDEX);
                    info.endTime = cur.getString(PROJECTION_END_DATE_INDEX);
                    info.allDay = cur.getString(PROJECTION_ALL_DAY_INDEX);
                    info.status = cur.getString(PROJECTION_EVENT_STATUS_INDEX);
                    info.timezone = cur.getString(PROJECTION_EVENT_TIMEZONE_INDEX);
                    info.duration = cur.getString(PROJECTION_DURATION_INDEX);
                    info.rrule = cur.getString(PROJECTION_RRULE_INDEX);
                    eventInfos.add(info);
                }

                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return eventInfos;
    }

    /**
     * 从指定备份文件恢复日历事件
     * 
     * @param filepath 备份文件路径
     */
    private void doRestore(final String filepath) {
        showProgressDialog(R.string.calendar_operation_restoring);
        MyMainActivity.FILE_LIST.execute(new Runnable() {
            public void run() {
                try {
                    // readEvents parses the whole file before any insert, so a file that fails to
                    // parse inserts nothing.
                    ArrayList<EventInfo> eventInfoList = readEvents(filepath);
                    // An empty array gives the no-record toast instead of a success message.
                    if (eventInfoList.size() > 0) {
                        addEvent(eventInfoList);
                        showToast(R.string.calendar_restore_success);
                    } else {
                        showToast(R.string.calendar_file_no_record);
                    }
                } catch (Exception e) {
                    // Read, parse, permission and insert failures all end here with the same
                    // toast.
                    e.printStackTrace();
                    showToast(R.string.calendar_restore_fail);
                } finally {
                    hideProgressDialog();
                }
            }
        });
    }

    /**
     * Throws when WRITE_CALENDAR is not granted or an insert fails.
     */
    private void addEvent(ArrayList<EventInfo> eventInfoList) {
        // Every event goes into one calendar, chosen once. Inserts are not batched: if the nth
        // insert returns null, the first n-1 events stay inserted and the exception reaches the
        // catch in doRestore.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR)
            == PackageManager.PERMISSION_GRANTED) {

            ContentResolver cr = this.getContentResolver();
            long calID = writableCalendarId(cr);

            for (EventInfo info : eventInfoList) {

                // 新建事件
                ContentValues values = new ContentValues();

                values.put(CalendarContract.Events.CALENDAR_ID, calID);
                values.put(CalendarContract.Events.TITLE, info.title);
                values.put(CalendarContract.Events.EVENT_LOCATION, info.location);
                values.put(CalendarContract.Events.DESCRIPTION, info.decription);
                values.put(CalendarContract.Events.DTSTART, info.startTime);
                values.put(CalendarContract.Events.DTEND, info.endTime);
                values.put(CalendarContract.Events.ALL_DAY, info.allDay);
                values.put(CalendarContract.Events.DURATION, info.duration);
                values.put(CalendarContract.Events.RRULE, info.rrule);
                // A backed-up empty timezone falls back to GMT+8, the same default readEvents uses
                // when the key is missing.
                values.put(CalendarContract.Events.EVENT_TIMEZONE, info.timezone.equals("") ? "GMT+8" : info.timezone); // "GMT+8"

                // 保存
                if (cr.insert(CalendarContract.Events.CONTENT_URI, values) == null) {
                    throw new IllegalStateException("Calendar insert failed");
                }
            }
        } else {
            throw new SecurityException("WRITE_CALENDAR not granted");
        }
    }

    /**
     * The first of the device's calendars that takes new events. Throws when it has none.
     */
    private long writableCalendarId(ContentResolver cr) {
        // Only calendars at contributor access or higher accept inserts. Sorting by _ID ascending
        // makes the choice the lowest such id, so repeated restores target the same calendar.
        Cursor cur = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)},
                CalendarContract.Calendars._ID);
        try {
            // A null cursor and an empty result both mean there is no target, and the restore
            // fails.
            if (cur == null || !cur.moveToFirst()) {
                throw new IllegalStateException("No writable calendar");
            }
            return cur.getLong(0);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * 读取备份文件中的日历事件
     * 
     * @param filepath 备份文件路径
     * @return 日历事件列表
     */
    private ArrayList<EventInfo> readEvents(String filepath) throws Exception {
        SmbFile smbFile = SmbBuilder.getSmbFile(filepath);

        // Reads the whole file line by line into one buffer. Line breaks are dropped, which the
        // single-line JSON from exportEvents does not need.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new SmbFileInputStream(smbFile), ENCODING));

        StringBuffer buff = new StringBuffer();
        String line = "";
        try {
            while ((line = reader.readLine()) != null) {
                buff.append(line);
            }
        } finally {
            // The reader is closed even if reading throws.
            reader.close();
        }

        ArrayList<EventInfo> infoList = new ArrayList<EventInfo>();
        // A file whose text is not a JSON array throws here, and the restore fails.
        JSONArray jsonArr = new JSONArray(buff.toString());
        int len = jsonArr.length();
        for (int i = 0; i < len; i++) {
            JSONObject json = jsonArr.getJSONObject(i);
            EventInfo info = new EventInfo();
            // startTime is required; if any event lacks it, getString throws and the
            // whole restore fails before anything is inserted.
            info.title = json.optString("title", "");
            info.location = json.optString("location", "");
            info.decription = json.optString("decription", "");
            info.startTime = json.getString("startTime");
            // endTime, duration and rrule default to null rather than to an empty string, so an
            // absent key becomes a null value in the inserted row.
            info.endTime = json.optString("endTime", null);
            info.duration = json.optString("duration", null);
            info.rrule = json.optString("rrule", null);
            info.allDay = json.optString("allDay", "");
            info.status = json.optString("status", "");
            // Matches the fallback that addEvent applies to an empty timezone.
            info.timezone = json.optString("timezone", "GMT+8");
            infoList.add(info);
        }
        return infoList;
    }

    /**
     * 加载列表信息
     */
    private void loadCalendars() {
        // Lists the backups on FILE_LIST and always hands a list to updateListView from finally.
        // As a result, a missing folder or a network error still clears the progress view and
        // shows an empty list.
        MyMainActivity.FILE_LIST.execute(new Runnable() {
            public void run() {
                ArrayList<EventFileInfo> list = new ArrayList<>();
                try {
                    SmbFile smbfile = SmbBuilder.getSmbFile(GlobalConsts.SmbPath.SMB_CALENDAR_EVENTS_PATH);
                    if (smbfile.exists() && smbfile.isDirectory()) {
                        // Only files accepted by SmbDbFileFilter are considered, and names that
                        // getEventFileInfo cannot parse are skipped.
                        SmbFile[] files = smbfile.listFiles(fileFilter);
                        EventFileInfo info;

                        final int length = files.length;
                        if (length > 0) {
                            for (int i = 0; i < length; i += 1) {
                                SmbFile file = files[i];
                                info = getEventFileInfo(file);
                                if (info != null) {
                                    list.add(info);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    updateListView(list);
                }
            }
        });
    }

    private void updateListView(final ArrayList<EventFileInfo> list) {
        // Runs on the UI thread because infos is the adapter's list and the views can only be
        // touched there.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // 隐藏progress进度条
                    progressView.setVisibility(View.GONE);

                    // 更新数据列表
                    infos.clear();
                    // Replacing the contents rather than the reference keeps the adapter attached
                    // to infos.
                    infos.addAll(list);

                    // 设置查询不到数据时的展示效果
                    showEmptyView(list.size() == 0);

                    // 按照文件修改时间排序
                    sortCurrentList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 初始化备份文件列表
     */
    private void initListView() {
        // Hides the empty view and turns pull-to-refresh off; it stays off until sortCurrentList
        // turns it back on after a load.
        mHandler.post(new Runnable() {
            public void run() {
                // 暂时不显示空提醒，等进度条显示结束后再显示
                showEmptyView(false);

                // 禁止下拉刷新动作
                mListView.setPullToRefreshEnabled(false);
            }
        });
    }

    /**
     * 对展示的列表信息进行排序
     */
    private void sortCurrentList() {
        // Orders by EventFileInfo.compareTo, most recently modified first, then tells the adapter
        // to redraw.
        Collections.sort(infos);
        mAdapter.notifyDataSetChanged();

        // 允许下拉刷新动作
        mListView.setPullToRefreshEnabled(true);
        // Ends the refresh animation if a pull started this load; it is called after every load,
        // not only pulled ones.
        mListView.onRefreshComplete();
    }

    /**
     * 根据文件名，解析日历备份文件的信息
     *
     * @param smbFile 指定文件
     * @return 文件信息，解析失败时为null
     */
    private EventFileInfo getEventFileInfo(SmbFile smbFile) {
        // Returns null when the name lacks '_' or '.db' or the count is not an integer. For
        // example, 'T_12.db' gives fileName 'T' and numberCount 12, while 'T.db' makes
        // substring(0, -1) throw.
        EventFileInfo info = new EventFileInfo();
        try {
            int split;
            int end;
            // 获得文件名称信息
            String fileName = smbFile.getName();

            info.filePath = smbFile.getPath();
            info.modifiedDate = smbFile.lastModified();
            // 以_ 开始标识数量开始，截止到文件后缀
            split = fileName.indexOf("_");
            end = fileName.indexOf(".db");
            info.fileName = fileName.substring(0, split);
            info.numberCount = Integer.valueOf(fileName.substring(split + 1, end));
        } catch (Exception e) {
            MyLog.e(TAG, e.toString());
            info = null;
        }
        return info;
    }

    /**
     * One event as read from the provider or from a backup file. Every field is a string, and the
     * JSON keys in exportEvents and readEvents, including 'decription', must stay identical for
     * backups to round-trip.
     */
    class EventInfo {

        String title;
        String location;
        String decription;
        String startTime;
        String endTime;
        String allDay;
        String status;
        String timezone;
        String duration;
        String rrule;
    }

    /**
     * Row model for one backup file. In this activity only filePath and modifiedDate are read, by
     * the actions and the row label.
     */
    class EventFileInfo implements Comparable<EventFileInfo> {

        public String fileName;
        public String filePath;
        public long modifiedDate;
        public int numberCount;

        @Override
        /**
         * 根据修改时间，对文件进行排序
         */
        public int compareTo(EventFileInfo info) {
            // Compares the other item's time with this one's, so sorting is descending: times 100
            // and 200 sort as 200, 100.
            return Long.compare(info.modifiedDate, this.modifiedDate);
        }
    }
}
