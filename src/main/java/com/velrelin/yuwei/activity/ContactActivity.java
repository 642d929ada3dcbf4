/*
 * Lists vCard backup files kept in a remote SMB folder, writes new backups from the device
 * contacts, restores from a chosen backup and deletes backups. Every remote or contacts-provider
 * job goes to MyMainActivity.FILE_LIST as a Runnable. Results come back to the screen through
 * runOnUiThread, mHandler, toasts and the base class's progress dialog. loadContacts fills the
 * shared infos list that the adapter draws, and it runs again after each backup or delete. A
 * restore reads the file, matches each entry to an existing contact by display name, drops data
 * that contact already has, and then applies every insert in one provider batch.
 */
package com.velrelin.yuwei.activity;

import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.CustomContactStruct;
import a_vcard.android.syncml.pim.vcard.CustomVCardParser;
import a_vcard.android.syncml.pim.vcard.VCardComposer;
import a_vcard.android.syncml.pim.vcard.VCardException;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnorex.library.adapter.CustomAdapter;
import com.ralnorex.library.adapter.ViewHolder;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.CustomActivity;
import com.velrelin.yuwei.filter.SmbVcfFileFilter;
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

/**
 * Screen behind the backup list; per-row restore and delete buttons lead to confirmation dialogs,
 * and the backup action starts from onBackup.
 */
public class ContactActivity extends CustomActivity {
    static final String TAG = "ContactActivity";

    /**
     * Charset for both writing and reading backup files, so a backup is read back with the same
     * byte encoding it was written in.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Backing list of the adapter; it is replaced only on the UI thread by updateListView and
     * sorted in place by sortCurrentList.
     */
    private ArrayList<ContactFileInfo> infos = new ArrayList<>();
    private CustomAdapter<ContactFileInfo> mAdapter;
    private PullToRefreshListView mListView;
    /**
     * Must be set before loadContacts runs, because loadContacts passes it to listFiles to choose
     * which entries of the backup folder are listed.
     */
    private SmbVcfFileFilter fileFilter;

    /**
     * Uses the base class overload that takes an extra boolean, then sets the toolbar title to the
     * contacts item string.
     */
    protected void setContentView() {
        this.setContentView(R.layout.activity_contact, true);
        this.setToolbarTitle(R.string.item_contacts);
    }

    private View emptyView;
    private View progressView;

    /**
     * Shows the progress view at once; it stays visible until the first updateListView call hides
     * it.
     */
    protected void initViews() {
        super.initViews();

        emptyView = findViewById(R.id.empty_view);
        progressView = findViewById(R.id.progress_view);
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * Pull gesture handler; a pull simply relists the backup folder through loadContacts.
     */
    private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            MyLog.v(TAG, ">>>>>>>>>> PullToRefresh ..........");
            loadContacts();
        }
    };


    @Override
    protected void initData() {
        // Builds the filter, list and adapter before the first load, because loadContacts reads
        // fileFilter and its result goes to infos and mAdapter.
        super.initData();

        fileFilter = new SmbVcfFileFilter();
        mListView = (PullToRefreshListView)findViewById(R.id.listview);
        mListView.setOnRefreshListener(refreshListener);

        // Each row binds one ContactFileInfo; the click listeners capture that row's info, so
        // restore and delete act on the file the row shows.
        mAdapter = new CustomAdapter<ContactFileInfo>(this, R.layout.contact_item, infos) {
            @Override
            public void convert(ViewHolder holder, int position, final ContactFileInfo info) {
                // The row shows only the file's last-modified time, formatted by StringUtils from
                // the millisecond value.
                holder.setText(R.id.backup_time, StringUtils.formatDateString(ContactActivity.this, info.modifiedDate));

                TextView operationView = holder.getView(R.id.operation_restore);
                operationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRestoreContact(info);
                    }
                });

                TextView deleteView = holder.getView(R.id.operation_delete);
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRemoveContact(info);
                    }
                });
            }
        };

        // initListView posts a job that turns pulling off, and loadContacts starts the
        // asynchronous listing whose sortCurrentList step turns it back on after the first result.
        mListView.setAdapter(mAdapter);
        initListView();
        loadContacts();

    }

    /**
     * The empty view is shown when true and removed from layout (GONE) when false.
     */
    private void showEmptyView(boolean show){
        emptyView.setVisibility(show?View.VISIBLE:View.GONE);
    }

    /**
     * Builds the dialog inside a job posted to mHandler, so restoreContacts can call it from its
     * FILE_LIST runnable; the single button only dismisses the dialog.
     */
    private void showAlertMessage(final String message){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ContactActivity.this);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.confirm_know, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });
    }

    /**
     * Asks for confirmation first; only the positive button starts restoreContacts with the row's
     * remote path, and cancel just closes the dialog.
     */
    private void onRestoreContact(final ContactFileInfo info){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.contact_restore_confirm);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                restoreContacts(info.filePath);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Same confirmation pattern as restore, but the positive button leads to doRemoveContact.
     */
    private void onRemoveContact(final ContactFileInfo info){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.operation_delete_confirm_message);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                doRemoveContact(info.filePath);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Deletes the remote backup and then relists the folder; any failure shows a delete error
     * toast, and the progress dialog is hidden in every case.
     */
    private void doRemoveContact(final String filepath){
        this.showProgressDialog(R.string.operation_deleting);
        MyMainActivity.FILE_LIST.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null result or a file that no longer exists is not treated as an error;
                    // the list is still reloaded.
                    SmbFile smbFile = SmbBuilder.getSmbFile(filepath);
                    if(smbFile != null && smbFile.exists()){
                        smbFile.delete();
                    }

                    // The reload starts its own FILE_LIST job, so the list may still change after
                    // the progress dialog has closed.
                    loadContacts();
                }catch (Exception e){
                    e.printStackTrace();

                    MyLog.e(TAG, e.getMessage());
                    ContactActivity.this.showToast(R.string.delete_fail);
                }finally{
                    ContactActivity.this.hideProgressDialog();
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
     * Reads the device contacts, makes sure the backup folder exists, writes one vCard file and
     * relists the folder, all inside one FILE_LIST job.
     */
    public void onBackup(View v){
        this.showProgressDialog(R.string.contact_in_backup);
        MyMainActivity.FILE_LIST.execute(new Runnable() {
            @Override
            public void run() {
                List<ContactInfo> infos;
                try{
                    // A provider failure stops the backup here with a failure toast; the early
                    // return is needed because infos would be unset below.
                    infos = getContactInfos();
                }catch (Exception e){
                    e.printStackTrace();
                    ContactActivity.this.showToast(R.string.contact_backup_fail);
                    ContactActivity.this.hideProgressDialog();
                    return;
                }
                // When no contact has a phone or e-mail, no folder is created and no file is
                // written.
                if(infos.isEmpty()){
                    ContactActivity.this.showToast(R.string.contact_no_record );
                    ContactActivity.this.hideProgressDialog();
                }else{
                    try {
                        // The folder is created on first use so the file written by exportContacts
                        // has a parent directory.
                        SmbFile smbFile = SmbBuilder.getSmbFile(GlobalConsts.SmbPath.SMB_CONTACTS_PATH);
                        if(!smbFile.exists()){
                            smbFile.mkdirs();
                        }

                        exportContacts(infos);

                        ContactActivity.this.showToast(R.string.contact_backup_success );
                        // Runs only after a successful export, so a new file appears in the list.
                        loadContacts();
                    }catch (Exception e){
                        e.printStackTrace();

                        ContactActivity.this.showToast(R.string.contact_backup_fail);
                    }finally {
                        ContactActivity.this.hideProgressDialog();
                    }
                }
            }
        });
    }

    /**
     * Gives the fourteen-digit timestamp used as the backup name's prefix. SimpleDateFormat keeps
     * state, and this one shared instance is only used from exportContacts.
     */
    @SuppressLint("SimpleDateFormat")
    static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Joins one vCard per contact into a string buffer and writes it to "<timestamp>_<count>.vcf"
     * in the backup folder. Only the vCards that were built are counted. If writing fails, the
     * partial remote file is deleted and the exception is thrown again to onBackup.
     */
    private void exportContacts(List<ContactInfo> infos) throws Exception {

        OutputStream out = null;
        SmbFile backupFile = null;

        try{
            // The timestamp is taken once, before the loop, so the file name shows when the export
            // started.
            String name = TIME_FORMAT.format(new Date());

            VCardComposer composer = new VCardComposer();
            StringBuffer buffer = new StringBuffer();
            int count = 0;

            for(ContactInfo info : infos){
                CustomContactStruct contact = new CustomContactStruct();
                contact.name = info.name;

                // The number is passed twice, in the two value slots of addPhone; the type comes
                // from the provider's phone TYPE column.
                for(PhoneInfo phoneInfo : info.phoneList){
                    contact.addPhone(phoneInfo.type, phoneInfo.number, phoneInfo.number, true);
                }

                for(EmailInfo emailInfo : info.emailList){
                    // Uses contact-method kind 1, the same kind that readContacts keeps as e-mail
                    // on restore, so exported addresses come back as e-mails.
                    contact.addContactmethod(1, emailInfo.type, emailInfo.email, emailInfo.email, true);
                }

                // A contact whose vCard cannot be built is skipped without stopping the export and
                // is not counted; with 40 contacts and 2 failures, the file name ends "_38.vcf".
                try{
                    String vcardString = composer.createVCard(contact, 2);
                    buffer.append(vcardString);
                    buffer.append("\n");

                    count++;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // The count in the name is what getContactFileInfo later parses back; for example
            // "<timestamp>_38.vcf" gives numberCount 38.
            String filepath = GlobalConsts.SmbPath.SMB_CONTACTS_PATH + name + "_" + count + ".vcf";
            backupFile = SmbBuilder.getSmbFile(filepath);
            out = new SmbFileOutputStream(backupFile);
            // The whole backup is written as one byte array in ENCODING. A large contact list is
            // therefore held fully in memory first.
            out.write(buffer.toString().getBytes(ENCODING));
            out.flush();

        }catch (Exception e){
            e.printStackTrace();

            // Remove the partially written backup file
            if(backupFile != null){
                try{
                    if(backupFile.exists()){
                        backupFile.delete();
                    }
                }catch (Exception e2){
                    e2.printStackTrace();
                }
            }

            // Thrown again so onBackup shows the failure toast and skips the success toast and
            // reload.
            throw e;
        }finally{
            // Closing is done whether or not the write succeeded, and any error while closing is
            // only printed, so it never hides the result of the write.
            if(out != null){
                try{
                    out.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Walks every contact row and runs one phone query and one e-mail query per contact id. It
     * collects numbers and addresses with their provider TYPE values and keeps only contacts that
     * have at least one of them.
     */
    private List<ContactInfo> getContactInfos(){
        List<ContactInfo> infoList = new ArrayList<>();

        Cursor cur = this.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        // An empty provider returns an empty list, which onBackup reports as "no record".
        if (cur.moveToFirst()) {
            do{
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String displayName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                ContactInfo info = new ContactInfo(displayName);
                // The phone query is skipped when the contact has no number. The e-mail query
                // always runs.
                int phoneCount = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                if (phoneCount>0) {
                    Cursor pCur = this.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id, null, null);

                    if (pCur.moveToFirst()) {
                        do{
                            String phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            int  type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                            info.addPhone(type, phoneNumber);
                        }while(pCur.moveToNext());
                    }

                    pCur.close();
                }

                Cursor emailCur = this.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + id, null, null);

                if(emailCur.moveToFirst()){
                    do{
                        String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        int type = emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        info.addEmail(type, email);
                    }while (emailCur.moveToNext());
                }

                emailCur.close();

                // A contact with only a name produces nothing to back up, so it is dropped rather
                // than exported as an empty vCard.
                if(!info.isEmpty())
                    infoList.add(info);
            }while(cur.moveToNext());

        }

        cur.close();
        return infoList;
    }

    /**
     * Reads and filters the chosen file, applies the result through batchProcessContacts and
     * reports how many contacts were added or extended. Any failure along the way shows a restore
     * error toast.
     */
    private void restoreContacts(final String filepath){
        this.showProgressDialog(R.string.contact_operation_restoring);
        MyMainActivity.FILE_LIST.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    ArrayList<ContactInfo> contactInfoList = readContacts(filepath);

                    // An empty parse result means the file held no vCards; then no batch is
                    // applied and a toast is shown.
                    if(contactInfoList.size() > 0){
                        int count = batchProcessContacts(contactInfoList);
                        // The count includes new contacts and existing ones that received at least
                        // one new phone or e-mail. A file entry whose data is all present already
                        // is not counted.
                        showAlertMessage(getString(R.string.contact_restore_count, count));
                    }else{
                        ContactActivity.this.showToast(R.string.contact_file_no_record);
                    }

                }catch (Exception e){
                    e.printStackTrace();

                    ContactActivity.this.showToast(R.string.contact_restore_fail );
                }finally {
                    ContactActivity.this.hideProgressDialog();
                }
            }
        });

    }

    /**
     * Adds the missing phone numbers and e-mails to existing contacts and
     * inserts new contacts, all in a single batch.
     *
     * @param contactInfoList contacts read from the backup file
     * @return number of contacts added or updated
     * @throws Exception
     */
    private int batchProcessContacts(List<ContactInfo> contactInfoList)throws Exception{
        // Each entry either becomes data rows added to an existing raw contact or a fresh raw
        // contact with its own rows. All operations are applied together at the end.
        MyLog.i(TAG, "batchAddContacts >>>>> ");

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        int count = 0;
        // Index in ops of the raw-contact insert for the contact being built; the data rows that
        // follow refer back to that operation's result.
        int rawContactInsertIndex;

        for(ContactInfo contact : contactInfoList){
            // An id of "0" from readContacts means no contact with this display name exists. A
            // matched contact is mapped to its first raw contact, which may also be "0" when it
            // has none.
            String rawId = contact.id.equals("0") ? "0" : getRawContactID(getContentResolver(), contact.id);

            // A "0" raw id from either source falls through to the else branch, so the entry is
            // inserted as a new contact.
            if(!rawId.equals("0")){
                // After filterContact, an empty entry means everything in the file is already
                // stored, so no rows are added for it.
                if(!contact.isEmpty()){
                    for(PhoneInfo phoneInfo : contact.phoneList){
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneInfo.number)
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneInfo.type)
                                .withYieldAllowed(true)
                                .build());
                    }

                    for(EmailInfo emailInfo : contact.emailList){
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Email.DATA, emailInfo.email)
                                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, emailInfo.type)
                                .withYieldAllowed(true)
                                .build());
                    }

                    count ++;
                }
            }else{
                // Begin building a single ContentProviderOperation for a RawContact
                // 处理RawContact，也就是联系人的基本信息

                rawContactInsertIndex = ops.size();
                // rawContactInsertIndex was taken from ops.size() just before this add. For
                // example, with 6 operations already queued this insert sits at index 6, and the
                // name, phone and e-mail rows take that result's id.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .withYieldAllowed(true)
                        .build());
                // Put the display name in a ContentProviderOperation
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.name)
                        .withYieldAllowed(true)
                        .build());

                // No filtering happens on this path, because readContacts only runs filterContact
                // when a matching contact id was found.
                for(PhoneInfo phoneInfo : contact.phoneList){
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneInfo.number)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneInfo.type)
                            .withYieldAllowed(true)
                            .build());
                }

                for(EmailInfo emailInfo : contact.emailList){
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                                    .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, emailInfo.email)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, emailInfo.type)
                            .withYieldAllowed(true)
                            .build());
                }

                // Counted even when the entry has no phones or e-mails, since the name row alone
                // creates a contact.
                count ++;
            }
        }

        // applyBatch is skipped when nothing was queued, for example when every matched entry was
        // filtered to empty. A failure inside the batch throws to restoreContacts.
        if(ops != null && ops.size() > 0){
            ContentResolver resolver = getContentResolver();
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        }

        return count;
    }

    /**
     * Loads the whole remote file as text, joining lines with "\n", and parses it into VNodes.
     * Each node becomes a ContactInfo whose id is set by a display-name lookup. When that lookup
     * finds a contact, phones and e-mails already stored on it are removed.
     */
    private ArrayList<ContactInfo> readContacts(String filepath) throws Exception{
        CustomVCardParser parse = new CustomVCardParser();
        VDataBuilder builder = new VDataBuilder();

        SmbFile smbFile = SmbBuilder.getSmbFile(filepath);

        // The file is decoded with ENCODING, the same charset exportContacts writes with.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new SmbFileInputStream(smbFile), ENCODING));

        StringBuffer vcardBuff = new StringBuffer();
        String line;
        try{
            while((line = reader.readLine()) != null){
                vcardBuff.append(line);
                vcardBuff.append("\n");
            }
        }finally{
            reader.close();
        }


        // A failed parse is turned into a VCardException, which restoreContacts reports with its
        // restore error toast.
        if(!parse.parse(vcardBuff.toString(), ENCODING, builder)){
            throw new VCardException("Could not parse vCard file: " + filepath);
        }

        ArrayList<ContactInfo> contactInfoList = new ArrayList<>();
        List<VNode> pimContacts = builder.vNodeList;

        ContactInfo contactInfo;
        CustomContactStruct contactStruct;

        ContentResolver contentResolver = getContentResolver();

        for(VNode contact : pimContacts){
            // Each parsed vCard node is turned into a structure with a name, a phone list and a
            // contact-method list. Either list may be null, as the checks below allow.
            contactStruct = CustomContactStruct.constructContactFromVNode(contact, 1);
            contactInfo = new ContactInfo(contactStruct.name);

            List<ContactStruct.PhoneData> phoneDataList = contactStruct.phoneList;
            if(phoneDataList != null){
                for(ContactStruct.PhoneData phoneData : phoneDataList){
                    contactInfo.addPhone(phoneData.type, phoneData.data);
                }
            }

            List<ContactStruct.ContactMethod> emailList = contactStruct.contactmethodList;
            if(emailList != null){
                for(ContactStruct.ContactMethod contactMethod : emailList){
                    // kind 1 is e-mail
                    if(1 == contactMethod.kind){
                        contactInfo.addEmail(contactMethod.type, contactMethod.data);
                    }
                }
            }

            // Matching is by exact display name only; when several contacts share the name, the
            // first row of the query result is used.
            contactInfo.id = getContactID(contentResolver, contactInfo.name);
            if(!contactInfo.id.equals("0")){
                filterContact(contactInfo, contactInfo.id);
            }

            // Every parsed node is added, even one left with no phones or e-mails.
            // batchProcessContacts decides what to do with each.
            contactInfoList.add(contactInfo);
        }

        return contactInfoList;
    }

    // 去掉已存在于该联系人中的电话和邮箱
    private void filterContact(ContactInfo contactInfo, String id){
        // Reads the stored phones and e-mails of contact id and removes equal entries from
        // contactInfo's lists, then marks the entry with isUpdate.
        ContentResolver contentResolver = getContentResolver();

        MyLog.d(TAG, "find id: " + id);

        // Collected first and removed afterwards, so removeAll compares against the complete set
        // read from the provider.
        ArrayList<PhoneInfo> phoneInfos = new ArrayList<>();
        ArrayList<EmailInfo> emailInfos = new ArrayList<>();

        // 使用ContentResolver查找联系人数据
        try {
            // If either query throws, the empty catch keeps whatever was read before the error,
            // and only those entries are filtered out.
            Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.TYPE },
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "='" + id + "'", null,
                    null);

            // 遍历查询结果，获取该联系人的phone number
            while (cursor.moveToNext()) {
                int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                phoneInfos.add(new PhoneInfo(type, number));
            }

            cursor.close();

            cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Email.DATA,
                            ContactsContract.CommonDataKinds.Email.TYPE },
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + "='" + id + "'", null,
                    null);

            while(cursor.moveToNext()){
                int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                emailInfos.add(new EmailInfo(type, email));
            }
            cursor.close();

        } catch (Exception e) {
        }

        // removeAll uses the equals methods below, so an entry is dropped only when both value and
        // type match. For example, the same number stored as type 2 but listed as type 1 in the
        // file is kept and inserted again.
        if(!phoneInfos.isEmpty()){
            contactInfo.phoneList.removeAll(phoneInfos);
        }

        if(!emailInfos.isEmpty()){
            contactInfo.emailList.removeAll(emailInfos);
        }

        // Set for every entry that was matched to an existing contact, whether or not anything was
        // removed.
        contactInfo.isUpdate = true;
    }

    /**
     * Returns the _ID of the first contact whose DISPLAY_NAME equals name, as a string, or "0"
     * when none match. "0" is the marker readContacts and batchProcessContacts use for "not
     * found".
     */
    private String getContactID(ContentResolver contentResolver, String name){
        String id = "0";

        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID},
                ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[]{String.valueOf(name)}, null);
        if(cursor.moveToNext()){
            id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        }

        cursor.close();
        return id;
    }

    /**
     * Returns the _ID of the first raw contact of contact contactId, or "0" if it has none. Data rows
     * are written under this id, not under the contact's.
     */
    private String getRawContactID(ContentResolver contentResolver, String contactId){
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{contactId}, null);
        // Column 0 is _ID, the only column in the projection.
        String id = cursor.moveToNext() ? cursor.getString(0) : "0";
        cursor.close();
        return id;
    }

    /**
     * Value pair used both to build restore inserts and to compare with stored e-mails during
     * filtering.
     */
    class EmailInfo {
        public int type;
        public String email;

        public EmailInfo(int type, String email){
            this.type = type;
            this.email = email;
        }

        /**
         * Two entries are equal when address and type both match. Otherwise the check falls back
         * to the inherited equals, so removeAll removes only exact pairs.
         */
        @Override
        public boolean equals(Object o) {
            if(o instanceof EmailInfo){
                EmailInfo other = (EmailInfo)o;

                if(this.email.equals(other.email) && this.type == other.type){
                    return true;
                }
            }

            // Returns true only when o is this same object, as inherited from Object.
            return super.equals(o);
        }
    }

    /**
     * Number and type pair compared by filterContact in the same way as EmailInfo.
     */
    class PhoneInfo {
        public int type;
        public String number;

        public PhoneInfo(int type, String number) {
            this.type = type;
            this.number = number;
        }

        @Override
        public boolean equals(Object o) {
            if(o instanceof PhoneInfo){
                PhoneInfo other = (PhoneInfo)o;

                if(this.number.equals(other.number) && this.type == other.type){
                    return true;
                }
            }

            return super.equals(o);
        }
    }

    /**
     * One contact as it moves through backup and restore: a name with its phones and e-mails, plus
     * the matched id during a restore.
     */
    class ContactInfo {
        /**
         * Stays null during a backup. readContacts always sets it, to either a contact _ID or "0".
         */
        public String id = null;
        public String name;
        public ArrayList<PhoneInfo> phoneList = new ArrayList<>();
        public ArrayList<EmailInfo> emailList = new ArrayList<>();

        /**
         * Set by filterContact when the entry matched a stored contact.
         */
        public boolean isUpdate;

        public ContactInfo(String name){
            this.name = name;
        }

        public void addPhone(int type, String number){
            phoneList.add(new PhoneInfo(type, number));
        }

        public void addEmail(int type, String email){
            emailList.add(new EmailInfo(type, email));
        }

        /**
         * True when there is neither a phone nor an e-mail; the name is ignored.
         */
        public boolean isEmpty(){
            return phoneList.isEmpty() && emailList.isEmpty();
        }
    }

    /**
     * One backup file shown as a list row. The name fields come from parsing the
     * "<timestamp>_<count>.vcf" pattern.
     */
    class ContactFileInfo implements Comparable<ContactFileInfo> {
        public String filePath;
        public String fileName;
        public long modifiedDate;
        public int numberCount;

        /**
         * The arguments are swapped so that newer files sort first. For example, with modified
         * times 100 and 200, the file at 100 compares as greater and goes after the one at 200.
         */
        @Override
        public int compareTo(ContactFileInfo info) {
            return Long.compare(info.modifiedDate, this.modifiedDate);
        }
    }

    /**
     * Lists the backup folder on a FILE_LIST job and always passes a list to updateListView, which
     * is empty when the folder is missing or listing fails. This clears the progress view and
     * finishes the pull-to-refresh state.
     */
    private void loadContacts(){

        MyMainActivity.FILE_LIST.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<ContactFileInfo> list = new ArrayList<>();

                try {
                    SmbFile smbfile = SmbBuilder.getSmbFile(GlobalConsts.SmbPath.SMB_CONTACTS_PATH);

                    // A missing folder, or a path that is not a folder, gives an empty list, not
                    // an error.
                    if (smbfile.exists() && smbfile.isDirectory()) {
                        SmbFile child;
                        SmbFile[] childs = smbfile.listFiles(fileFilter);
                        int count = childs.length;

                        if (count > 0) {

                            for (int i = 0; i < count; i++) {
                                child = childs[i];

                                // Files whose basic attributes cannot be read come back as null
                                // and are left out of the list.
                                ContactFileInfo info = getContactFileInfo(child);

                                if (info != null)
                                    list.add(info);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }finally{
                    // In the finally block, so a failed listing still replaces the shown rows with
                    // what was collected, possibly none.
                    updateListView(list);
                }
            }
        });
    }

    /**
     * Fills in the path and modified time, then parses the name. A name that does not parse still
     * yields an entry, with an empty name and a count of 0. Null is returned only when the path or
     * time cannot be read.
     */
    private ContactFileInfo getContactFileInfo(SmbFile smbFile){
        ContactFileInfo contactFileInfo = new ContactFileInfo();

        try {
            String fileName = smbFile.getName();

            contactFileInfo.filePath = smbFile.getPath();
            contactFileInfo.modifiedDate = smbFile.lastModified();

            try{
                // For "X_38.vcf" the underscore is at index 1 and ".vcf" at index 4, giving
                // fileName "X" and numberCount 38.
                int underscoreIndex = fileName.indexOf("_");
                int endIndex = fileName.indexOf(".vcf");

                // With no underscore, indexOf returns -1 and substring throws, so the fallback
                // below applies.
                contactFileInfo.fileName = fileName.substring(0, underscoreIndex);
                contactFileInfo.numberCount = Integer.valueOf(fileName.substring(underscoreIndex + 1, endIndex));

            }catch (Exception e){
                // Both fields are reset here, including a fileName that was already set when only
                // the number part failed to parse.
                contactFileInfo.numberCount = 0;
                contactFileInfo.fileName = "";
            }


        } catch (Exception e) {
            MyLog.e(TAG, e.toString());
            // Null tells loadContacts to skip this file.
            contactFileInfo = null;
        }

        return contactFileInfo;
    }

    /**
     * Replaces the contents of infos on the UI thread, since the adapter reads that list, then
     * toggles the empty view and asks for a sort.
     */
    private void updateListView(final ArrayList<ContactFileInfo> list){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressView.setVisibility(View.GONE);
                    infos.clear();
                    infos.addAll(list);
                    // The empty view follows the new list size. An empty result therefore shows it
                    // even after an earlier non-empty load.
                    showEmptyView(list.size() == 0);

                    sortCurrentList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs through mHandler, so it happens after the current setup code. Pulling stays off until
     * sortCurrentList finishes the first load.
     */
    private void initListView(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ContactActivity.this.showEmptyView(false);
                mListView.setPullToRefreshEnabled(false);
            }
        });
    }

    /**
     * Sorts and redraws in a job posted to mHandler after updateListView has replaced infos. Then
     * it turns pulling back on and ends any refresh in progress.
     */
    private void sortCurrentList() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Uses ContactFileInfo.compareTo, so the newest backup is placed at the top.
                Collections.sort(infos);
                mAdapter.notifyDataSetChanged();

                mListView.setPullToRefreshEnabled(true);
                mListView.onRefreshComplete();
            }
        });
    }

    /**
     * Closes the screen with finish().
     */
    public void onBack(View v) {
        finish();
    }
}
