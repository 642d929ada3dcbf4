/*
 * Abstract base fragment that shows one folder or category of files, from local storage or an SMB
 * share, either as a pull-to-refresh list or as a two-column album grid. Subclasses supply the
 * loading through onRefreshFileList and initData and hand results back through initListView,
 * updateListView, addFiles, refreshListView or resetView, which all fill the single shared
 * mFileList that both adapters draw from. Taps, long presses and the navigation and operation bars
 * switch between View mode and Pick (multi-select) mode and keep mCheckedFileList in step with
 * each FileInfo.selected flag. Copy and move go through the shared MyMainActivity.FILE_LIST
 * clipboard before a later paste, while rename, delete and create folder call the chosen
 * FileOperationService. For SMB items, progress and file-change callbacks also update the local
 * FileInfoDao cache and ask the server to refresh the parent folder's listing.
 */
package com.velrelin.yuwei.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralnorex.library.adapter.CustomAdapter;
import com.ralnorex.library.adapter.ViewHolder;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.FileCategoryHelper;
import com.velrelin.yuwei.activity.FileCategoryHelper.FileCategory;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.IntentBuilder;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.activity.SharedPreferencesHelper;
import com.velrelin.yuwei.activity.SmbBuilder;
import com.velrelin.yuwei.activity.StorageListActivity;
import com.velrelin.yuwei.controller.ShareController;
import com.velrelin.yuwei.dao.FileInfoDao;
import com.velrelin.yuwei.dao.PathInfoDao;
import com.velrelin.yuwei.dialog.FileCatgoryPopupWindow;
import com.velrelin.yuwei.dialog.RenameAlertDialog;
import com.velrelin.yuwei.dialog.alertview.AlertView;
import com.velrelin.yuwei.dialog.alertview.OnItemClickListener;
import com.velrelin.yuwei.http.HttpConnection;
import com.velrelin.yuwei.icon.FileIconHelper;
import com.velrelin.yuwei.listener.DataProgressListener;
import com.velrelin.yuwei.listener.IOperationProgressListener;
import com.velrelin.yuwei.listener.OnFinishListener;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.model.PathInfo;
import com.velrelin.yuwei.service.FileOperationService;
import com.velrelin.yuwei.service.LocalFileOperationServiceImpl;
import com.velrelin.yuwei.service.SmbFileOperationServiceImpl;
import com.velrelin.yuwei.ui.TextInputDialog;
import com.velrelin.yuwei.util.StringUtils;
import com.velrelin.yuwei.value.FileSort;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;

/**
 * Implements both progress listener interfaces so the FileOperationService created in onCreateView
 * can report operation start, finish and per-file changes back to this fragment.
 */
public abstract class StorageBaseFragment extends BaseFragment implements DataProgressListener, IOperationProgressListener {

	/**
	 * Loads the folder at path; subclasses are expected to end in one of the update methods below
	 * so the shared list and loading indicators are restored.
	 */
	public abstract void onRefreshFileList(String path);
	/**
	 * Called from either pull-to-refresh listener with mCurrentPath, and only while not in Pick
	 * mode.
	 */
	public abstract void onPullToRefreshFileList(String filepath);
	/**
	 * Device id for history; addHistory and clearHistory do nothing when it is null or empty.
	 */
	public abstract String getDevice();
	public abstract String getTitle();
	/**
	 * Runs at the end of onCreateView, after every view and helper exists, so subclasses may start
	 * loading from here.
	 */
	public abstract void initData();
	public abstract ArrayList<PathInfo> getCommonPaths();

	private static final String TAG = StorageBaseFragment.class.getSimpleName();

	/**
	 * Cached in onCreateView and used as the context for dialogs, strings and the UI-thread
	 * helper.
	 */
	protected Activity mActivity;
	protected FileOperationService fileOperationService;
	protected FileInfoDao fileInfoDao;
	protected PathInfoDao pathInfoDao;

	private View mRootView;
	private PullToRefreshListView mListView;
	private CustomAdapter<FileInfo> mListAdapter;

	private PullToRefreshGridView mGridView;
	private CustomAdapter<FileInfo> mGridAdapter;

	private View mNavigationBar;
	private View mActionBar;
	private View mPasteFilesBar;
	private View mOperationBar;
	private NavigationPanel navigationPanel;
	private OperationPanel operationPanel;
	private RelativeLayout rlSearch = null;
	public EditText edtSearch = null;

	private View emptyView;
	private View progressView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The category is read before init() because initSearchView and updateListLayout choose
		// what to show from currentCategory.
		mActivity = getActivity();
		//取得父act传递的信息,其中包含:从页面传递过来的分类 currentCategory.
		if (mActivity.getIntent().getExtras() != null && mActivity.getIntent().getExtras().get("FILE_CATEGORY") != null){
			//获取当前种类
			currentCategory = (FileCategory) mActivity.getIntent().getExtras().get("FILE_CATEGORY");
		}
		// The search fragment always runs in the Search category, overriding any category passed
		// in the intent.
		if(this instanceof SDStorageFileSearchFragment){
			currentCategory = FileCategoryHelper.FileCategory.Search;
		}
		MyLog.d(TAG, "currentCategory == " + currentCategory);
		mRootView = inflater.inflate(R.layout.storage_list, container, false);

		fileIconHelper = new FileIconHelper(mActivity);
		fileSort = new FileSort();

		// isSmb must already be set through setSmb before the view is created, since the service
		// implementation is chosen only here.
		fileOperationService = isSmb ? new SmbFileOperationServiceImpl(mActivity, this) : new LocalFileOperationServiceImpl(mActivity, this);
		pathInfoDao = new PathInfoDao(mActivity);
		fileInfoDao = new FileInfoDao(mActivity);

		// Views and listeners are built before initData so that a subclass loading data can post
		// straight into the adapters.
		init();

		initData();

		// accept Option Menu
		setHasOptionsMenu(true);
		return mRootView;
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MyLog.i(TAG,"=======onDestroyView=======");
		
		// Both DAOs are closed and dropped with the view; a later view creation builds fresh ones
		// in onCreateView.
		if(pathInfoDao != null){
			pathInfoDao.closeDb();
			pathInfoDao = null;
		}
		
		if(fileInfoDao != null){
			fileInfoDao.closeDb();
			fileInfoDao = null;
		}
	}

	/**
	 * Selection exists when at least one item is checked, independent of the current Mode.
	 */
	private boolean isInSelection() {
		return mCheckedFileList.size() > 0;
	}

	/**
	 * True while in Pick mode, where rows show check boxes and pull-to-refresh is suppressed.
	 */
	private boolean isPackMode() {
		return Mode.Pick.equals(currentMode);
	}

	/**
	 * View is normal browsing; Pick is the multi-select state entered through the edit button or a
	 * long press.
	 */
	public enum Mode {View, Pick};
	private Mode currentMode = Mode.View;
	protected void setCurrentMode(Mode mode) {
		currentMode = mode;
	}

	/**
	 * Chooses SMB versus local behaviour throughout: service type, thumbnail loading, background
	 * threads and cache updates.
	 */
	private boolean isSmb;
	protected String mRootPath;
	private String mCurrentPath;
	protected void setPath(String rootPath, String currentPath) {
		mRootPath = rootPath;
		mCurrentPath = currentPath;
	}

	/**
	 * A null root counts as being at the root, so no up-level navigation is offered.
	 */
	protected boolean isRootPath() {
		return mRootPath == null || mRootPath.equals(mCurrentPath);
	}

	protected String getCurrentTitle() {
		return mCurrentPath != null ? StringUtils.getNameFromFilepath(mCurrentPath) : "";
	}

	protected void setSmb(boolean isSmb) {
		this.isSmb = isSmb;
	}

	protected String getCurrentPath() {
		return mCurrentPath;
	}

	/**
	 * An empty or null path falls back to the root, e.g. setCurrentPath("") leaves mCurrentPath
	 * equal to mRootPath.
	 */
	public void setCurrentPath(String currentPath) {
		mCurrentPath = TextUtils.isEmpty(currentPath) ? mRootPath : currentPath;
	}

	private FileCategory currentCategory = FileCategory.All;
	private FileIconHelper fileIconHelper;
	private FileSort fileSort;

	/**
	 * Backing list shared by both adapters; it is always changed in place with clear, add or
	 * addAll so the adapters keep seeing the same object.
	 */
	private ArrayList<FileInfo> mFileList  = new ArrayList<FileInfo>();
	/**
	 * Holds exactly the items whose selected flag is true; onCheckItem, onOperationSelectAll and
	 * clearSelection keep the two in step.
	 */
	private ArrayList<FileInfo> mCheckedFileList = new ArrayList<FileInfo>();

	private void init() {
		initGridView();
		initListView();
		initSearchView();
		// Must follow the list and grid setup because it only toggles their visibility.
		updateListLayout();
		setupBar();
	}

	private void initGridView() {
		mGridView = (PullToRefreshGridView) getViewById(R.id.file_gridview);
		// Album view is two columns; each cell previews an album's contents rather than a single
		// file.
		mGridView.getRefreshableView().setNumColumns(2);
		mGridView.setOnItemClickListener(itemClickListener);
		mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// Pull-to-refresh is ignored in Pick mode so a reload cannot discard the current
				// selection.
				if(!isPackMode()) {
					onPullToRefreshFileList(mCurrentPath);
				}
			}
		});

		// Grid cells are albums: item.childrens holds the album's pictures and up to four of them
		// are shown as thumbnails.
		mGridAdapter = new CustomAdapter<FileInfo>(mActivity, R.layout.file_list_griditem, mFileList) {
			@Override
			public void convert(ViewHolder holder, int position, FileInfo item) {
				if (item != null) {
					holder.setText(R.id.name_textview, item.fileName);
					if (item.childrens != null) {
						int count = item.childrens.size();
						FileInfo fileInfo = null;
						// Four fixed slots; slot i shows child i, and slots past the child count
						// are hidden, e.g. an album of 2 pictures shows image1 and image2 and
						// hides image3 and image4.
						for (int i = 0;i < 4;i++) {
							fileInfo = null;
							if (i < count) {
								fileInfo = item.childrens.get(i);
							}

							switch (i) {
							case 0:
								if (fileInfo == null) {
									holder.setVisibility(R.id.file_image1, View.GONE);
								} else {
									holder.setVisibility(R.id.file_image1, View.VISIBLE);
									if (isSmb) {
										// SMB pictures are loaded by Glide over HTTP through a URL
										// derived from the SMB path, while local pictures are
										// loaded from the File directly.
										String fileUrl = SmbBuilder.getHttpUrlFromSmbPath(fileInfo.filePath);
										MyLog.d(TAG, "fileUrl ==> " + fileUrl);
										Glide.with(mContext)
										.load(fileUrl)
										.placeholder(R.drawable.file_icon_picture)
										.into((ImageView) holder.getView( R.id.file_image1));
									} else {
										Glide.with(mContext)
										.load(new File(fileInfo.filePath))
										.placeholder(R.drawable.file_icon_picture)
										.into((ImageView) holder.getView(R.id.file_image1));
									}
								}
								break;
							case 1:
								if (fileInfo == null) {
									holder.setVisibility(R.id.file_image2, View.GONE);
								} else {
									holder.setVisibility(R.id.file_image2, View.VISIBLE);
									if (isSmb) {
										String fileUrl = SmbBuilder.getHttpUrlFromSmbPath(fileInfo.filePath);
										Glide.with(mContext)
										.load(fileUrl)
										.placeholder(R.drawable.file_icon_picture)
										.into((ImageView) holder.getView(R.id.file_image2));
									} else {
										Glide.with(mContext)
										.load(new File(fileInfo.filePath))
										.placeholder(R.drawable.file_icon_picture)
										.into((ImageView) holder.getView(R.id.file_image2));
									}
								}
								break;
							case 2:
								if (fileInfo == null) {
									holder.setVisibility(R.id.file_image3, View.GONE);
								} else {
									holder.setVisibility(R.id.file_image3, View.VISIBLE);
									if (isSmb) {
										String fileUrl = SmbBuilder.getHttpUrlFromSmbPath(fileInfo.filePath);
										Glide.with(mContext)
										.load(fileUrl)
										.placeholder(R.drawable.file_icon_picture)
										.into((ImageView) holder.getView(R.id.file_image3));
									} else {
										Glide.with(mContext)
										.load(new File(fileInfo.filePath))
										.placeholder(R.drawable.file_icon_picture)
										.into((ImageView) holder.getView(R.id.file_image3));
									}
								}
								break;
							case 3:
								if (fileInfo == null) {
									holder.setVisibility(R.id.file_image4, View.GONE);
								} else {
									holder.setVisibility(R.id.file_image4, View.VISIBLE);
									if (isSmb) {
										String fileUrl = SmbBuilder.getHttpUrlFromSmbPath(fileInfo.filePath);
										Glide.with(mContext)
										.load(fileUrl)
										.placeholder(R.drawable.file_icon_picture)
										.into((ImageView) holder.getView(R.id.file_image4));
									} else {
										Glide.with(mContext)
										.load(new File(fileInfo.filePath))
										.placeholder(R.drawable.file_icon_picture)
										.into((ImageView) holder.getView(R.id.file_image4));
									}
								}
								break;
							}
						}
					}
				}
			}

			@Override
			public boolean isEnabled(int position) {
				// setEnabled(false) during loading makes every cell unclickable; otherwise the
				// adapter's normal answer applies.
				return isEnabled ? super.isEnabled(position) : false;
			}
		};
		mGridView.setAdapter(mGridAdapter);
	}

	private void initListView() {
		// The list shares itemClickListener with the grid but is the only view that gets
		// long-press selection.
		mListView = (PullToRefreshListView) getViewById(R.id.file_listview);
		mListView.setOnItemClickListener(itemClickListener);
		mListView.setOnRefreshListener(refreshListener);
		mListView.getRefreshableView().setLongClickable(true);
		mListView.getRefreshableView().setOnItemLongClickListener(itemLongClickListener);

		mListAdapter = new CustomAdapter<FileInfo>(mActivity, R.layout.file_list_item, mFileList) {
			@Override
			public void convert(ViewHolder holder, int position, FileInfo item) {
				if (item != null) {
					holder.setText(R.id.file_name, item.fileName);
					// Media categories show "--" when no modification date can be formatted; other
					// categories show the empty text.
					String dateText = StringUtils.formatDateString(item.modifiedDate);
					if (TextUtils.isEmpty(dateText) && isMediaCategory()) {
						holder.setText(R.id.modified_time, "--");
					} else {
						holder.setText(R.id.modified_time, dateText);
					}
					ImageView ivFile = (ImageView) holder.getView(R.id.file_image);
					// Folders show only the folder icon in the frame and hide the size fields;
					// files show their size and let fileIconHelper fill the icon by category.
					if (item.isDir) {
						ivFile.setVisibility(View.GONE);
						holder.setImageResource(R.id.file_image_frame, R.drawable.file_icon_folder);
						holder.setVisibility(R.id.file_image_frame, View.VISIBLE);
						holder.setVisibility(R.id.file_size, View.GONE);
						holder.setVisibility(R.id.file_size_label, View.GONE);
					} else {
						ivFile.setVisibility(View.VISIBLE);
						holder.setText(R.id.file_size, StringUtils.convertStorage(item.fileSize));
						holder.setVisibility(R.id.file_image_frame, View.GONE);
						holder.setVisibility(R.id.file_size, View.VISIBLE);
						holder.setVisibility(R.id.file_size_label, View.VISIBLE);

						fileIconHelper.setIcon(FileCategoryHelper.getCategoryFromPath(item.filePath), item, ivFile, (ImageView) holder.getView(R.id.file_image_frame), mActivity);
					}

					// In Pick mode the info button gives way to a check box whose tag is the
					// FileInfo itself, read back by fileItemOnClickListener.
					if (isPackMode()) {
						holder.setVisibility(R.id.file_info, View.GONE);

						View checkboxArea = holder.getView(R.id.file_checkbox_area);
						checkboxArea.setVisibility(View.VISIBLE);
						checkboxArea.setOnClickListener(fileItemOnClickListener);
						ImageView checkbox = (ImageView) holder.getView(R.id.file_checkbox);
						checkbox.setImageResource(item.selected ? R.drawable.btn_check_on : R.drawable.btn_check_off);
						checkbox.setTag(item);
					} else {
						View infoView = holder.getView(R.id.file_info);
						// Inside a media category's album overview the per-row info button is
						// hidden; elsewhere its tag carries the row position for
						// fileInfoOnClickListener.
						if (isMediaCategory() && !showAlbumList) {
							infoView.setVisibility(View.GONE);
						} else {
							infoView.setVisibility(View.VISIBLE);
							infoView.setOnClickListener(fileInfoOnClickListener);
							infoView.setTag(position);
						}
						holder.setVisibility(R.id.file_checkbox_area, View.GONE);
					}
				}
			}

			@Override
			public boolean isEnabled(int position) {
				return isEnabled ? super.isEnabled(position) : false;
			}
		};

		mListView.setAdapter(mListAdapter);
	}

	private void initSearchView(){
		rlSearch = (RelativeLayout) getViewById(R.id.rl_search);
		// The plain SD fragment shows a search entry only for the All category, as a label that
		// switches to the search fragment when tapped.
		if (this instanceof SDStorageFileFragment){
			if (currentCategory == FileCategoryHelper.FileCategory.All){
				rlSearch.setVisibility(View.VISIBLE);
				getViewById(R.id.tv_search).setVisibility(View.VISIBLE);
				getViewById(R.id.edt_search).setVisibility(View.GONE);
			}else{
				rlSearch.setVisibility(View.GONE);
			}

		} else if (this instanceof SDStorageFileSearchFragment){
			rlSearch.setVisibility(View.VISIBLE);
			getViewById(R.id.tv_search).setVisibility(View.GONE);
			// The search fragment shows a live text field instead, focused at once.
			edtSearch = (EditText) getViewById(R.id.edt_search);
			edtSearch.setVisibility(View.VISIBLE);
			edtSearch.requestFocus();
			edtSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Each keystroke cancels the pending search and re-posts it, so a search runs
					// only after 500 ms without typing.
					if(delayRun != null){
						//每次editor变化的时候都会移除上次的runnable
						mHandler.removeCallbacks(delayRun);
					}

					// The trimmed text is stored before posting so delayRun reads the latest
					// value; an empty value makes delayRun skip the search.
					mSearchName = s.toString().trim();
					//延时500ms，如果不再输入字符，则执行该runnable
					mHandler.postDelayed(delayRun, 500);
				}
			});
		}else{
			rlSearch.setVisibility(View.GONE);
		}
		rlSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyLog.d(TAG, "StorageBaseFragment = " + StorageBaseFragment.this.toString());
				if (StorageBaseFragment.this instanceof SDStorageFileFragment){
					((StorageListActivity) mActivity).switchFragment(1);
				}
			}
		});
	}

	private void updateListLayout() {
		// The album grid is used only for the Picture category while no single album is open;
		// every other case uses the list.
		if (viewAlbumGridView()) {
			mListView.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
		}
	}

	/**
	 * Handler for the per-row info button: it makes that row the only selected item and opens the
	 * action sheet for it.
	 */
	private View.OnClickListener fileInfoOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			assert(view != null && view.getTag() != null);
			// Clearing first guarantees the sheet acts on exactly one file, the one at the tapped
			// position.
			clearSelection();

			int pos = (Integer) view.getTag();
			FileInfo file = getItem(pos);
			if (file != null) {
				mCheckedFileList.add(file);
				showInfoDialog();
			}
		}
	};


	/**
	 * Parallel to operationNames. The sheet positions 0 to 4 in showInfoDialog depend on this
	 * order: rename, copy, move, delete, share.
	 */
	static int[] operationImages = new int[]{
		R.drawable.transparent,
		R.drawable.transparent,
		R.drawable.transparent,
		R.drawable.transparent,
		R.drawable.transparent,
	};


	static int[] operationNames = new int[]{
		R.string.operation_rename,
		R.string.operation_copy,
		R.string.operation_move,
		R.string.operation_delete,
		R.string.operation_share,
	};


	private void showInfoDialog() {
		// One label per entry, resolved from the string resources in array order.
		String[] operationStrings = new String[operationImages.length];
		for (int i = 0; i < operationNames.length; i++) {
			operationStrings[i] = mActivity.getString(operationNames[i]);
		}
		new AlertView(null, null, "取消", operationStrings, null, getActivity(), AlertView.Style.ActionSheet, new OnItemClickListener() {
			@Override
			public void onItemClick(Object o, int position) {
				MyLog.d(TAG, "position = " + position);
				switch (position) {
				// Position -1 is the sheet's cancel button; it drops the one-item selection made
				// by fileInfoOnClickListener.
				case -1:
					clearSelection();
					break;
				case 0:
					onOperationRename();
					break;
				case 1:
					onOperationCopy();
					break;
				case 2:
					onOperationMove();
					break;
				case 3:
					onOperationDelete();
					break;
				case 4:
					onOperationShare();
					break;
				}
			}
		}).show();
	}

	/**
	 * Toggles a row from its check box in Pick mode; the FileInfo comes from the tag set in the
	 * list adapter.
	 */
	private View.OnClickListener fileItemOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ImageView check = (ImageView) view.findViewById(R.id.file_checkbox);

			assert(check != null && check.getTag() != null);

			FileInfo info = (FileInfo) check.getTag();
			info.selected = !info.selected;

			// If onCheckItem accepts the change the icon follows the new state; otherwise the flag
			// is flipped back so it matches the checked list again.
			boolean result = onCheckItem(info);
			if (result) {
				check.setImageResource(info.selected ? R.drawable.btn_check_on : R.drawable.btn_check_off);
			} else {
				info.selected = !info.selected;
			}

			onItemChanged();
		}
	};

	/**
	 * Cleared by initListView while loading and set again when results arrive, gating isEnabled in
	 * both adapters.
	 */
	private boolean isEnabled = true;
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	/**
	 * Dispatcher for every button wired through setupClick, covering both the navigation bar and
	 * the operation bar.
	 */
	private View.OnClickListener buttonClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.back_text:
					onParentPathViewClick(view);
				break;
			case R.id.title_text:
				// The category popup is created lazily once and reused, with the current category
				// and sort passed in on each showing.
				if (mCategoryWindow == null) {
					mCategoryWindow = new FileCatgoryPopupWindow(
							mActivity);
				}
				mCategoryWindow.setWindownListener(windowClick);
				mCategoryWindow.showWindow(view, currentCategory, fileSort);
				break;
			case R.id.edit_text:
				onEditViewClick();
				break;
			case R.id.cancel_text:
				onCancelViewClick();
				break;
			case R.id.new_text:
				onOperationCreateFolder();
				break;
			case R.id.select_all_text:
				onSelectAllViewClick();
				break;
			case R.id.btn_copy:
				onOperationCopy();
				break;
			case R.id.btn_move:
				onOperationMove();
				break;
			case R.id.btn_paste:
				onOperationPaste();
				break;
			case R.id.btn_delete:
				onOperationDelete();
				break;
			case R.id.btn_cancel:
				onCancelViewClick();
				break;
			}
		}
	};

	/**
	 * Sort choices from the category popup or the sort dialog; after any click the sort dialog, if
	 * it is open, is dismissed and dropped.
	 */
	private View.OnClickListener windowClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.rl_sort_name:
					onSortChanged(FileSort.SortMethod.name, true);
					break;
				case R.id.rl_sort_time:
					onSortChanged(FileSort.SortMethod.date, true);
					break;
				case R.id.rl_sort_type:
					onSortChanged(FileSort.SortMethod.type, true);
					break;
				case R.id.rl_sort_size:
					onSortChanged(FileSort.SortMethod.size, true);
					break;

				default:
					break;
			}

			if (winDowDialog != null && winDowDialog.isShowing()) {
				winDowDialog.dismiss();  
				winDowDialog = null;
			}
		}
	};
	
	/**
	 * List counterpart of the grid's refresh listener, with the same Pick-mode guard.
	 */
	private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			MyLog.d(TAG, "PullToRefresh");
			if(!isPackMode()) {
				onPullToRefreshFileList(mCurrentPath);
			}
		}
	};

	private FileCatgoryPopupWindow mCategoryWindow;

	//定义一个Runnable接口
	private Runnable delayRun = new Runnable() {
		@Override
		public void run() {
			if(!TextUtils.isEmpty(mSearchName)){
				isSearch = true;
				refreshFileList();
			}
		}
	};

	public  String mSearchName = null;
	/**
	 * While true, tapping a folder in the Search category does nothing (see onListItemClick);
	 * delayRun and onParentPathViewClick set it back to true.
	 */
	public  boolean isSearch= true;

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The refreshable ListView's positions are one ahead of mFileList, so tapping the
			// first file reports 1 and maps to index 0.
			if (mListView instanceof PullToRefreshListView) {
				onListItemLongClick(parent, view, position - 1, id);
			} else {
				onListItemLongClick(parent, view, position, id);
			}
			return true;
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MyLog.d(TAG, "OnItemClickListener : " + position + "    mListView = " + mListView + "   = " + (mListView instanceof PullToRefreshListView));
			// Grid positions match mFileList directly, so only the list path subtracts one.
			if (viewAlbumGridView()) {
				onListItemClick(parent, view, position, id);
			} else {
				if (mListView instanceof PullToRefreshListView) {
					onListItemClick(parent, view, position - 1, id);
				} else {
					onListItemClick(parent, view, position, id);
				}
			}
		}
	};

	private void setupBar() {
		mNavigationBar = getViewById(R.id.top_layout);
		mActionBar = getViewById(R.id.bottom_layout);
		mPasteFilesBar = getViewById(R.id.paste_files_layout);
		mOperationBar = getViewById(R.id.operation_layout);

		// Each button gets buttonClick; setupClick skips any id that is absent from the inflated
		// layout.
		setupClick(mNavigationBar, R.id.back_text);
		setupClick(mNavigationBar, R.id.edit_text);
		setupClick(mNavigationBar, R.id.new_text);
		setupClick(mNavigationBar, R.id.title_text);
		setupClick(mNavigationBar, R.id.cancel_text);
		setupClick(mNavigationBar, R.id.select_all_text);

		setupClick(mOperationBar, R.id.btn_copy);
		setupClick(mOperationBar, R.id.btn_move);
		setupClick(mOperationBar, R.id.btn_paste);
		setupClick(mOperationBar, R.id.btn_delete);
		setupClick(mOperationBar, R.id.btn_cancel);
	}

	/**
	 * Empty hook for subclasses; nothing here calls it.
	 */
	protected void updateActionPanel(boolean isEnable) {
	}

	/**
	 * Lazily filled cache of the navigation bar's child views, built by createNavigationPanel on
	 * first use.
	 */
	class NavigationPanel {
		View backTextView;
		TextView titleTextView;
		View editTextView;
		View newTextView;
		View cancelView;
		View selectAllView;
	}

	private void createNavigationPanel() {
		navigationPanel = new NavigationPanel();
		navigationPanel.backTextView = mNavigationBar.findViewById(R.id.back_text);
		navigationPanel.titleTextView = (TextView)mNavigationBar.findViewById(R.id.title_text);
		navigationPanel.editTextView = mNavigationBar.findViewById(R.id.edit_text);
		navigationPanel.newTextView = mNavigationBar.findViewById(R.id.new_text);
		navigationPanel.cancelView = mNavigationBar.findViewById(R.id.cancel_text);
		navigationPanel.selectAllView = mNavigationBar.findViewById(R.id.select_all_text);
	}

	/**
	 * Pull-to-refresh is allowed only outside Pick mode.
	 */
	private void updateNavigationCancel() {
		setPullToRefreshEnabled(!isPackMode());
	}

	private void onItemChanged() {
		updateNavigationCancel();
		updateOperationButtons();
	}

	/**
	 * Lazily filled cache of the operation bar's buttons, built by createOperationPanel on first
	 * use.
	 */
	class OperationPanel {
		View copyButon;
		View moveButton;
		View deleteButton;
		View pasteButton;
		View cancelButton;
	}

	private void createOperationPanel() {
		operationPanel = new OperationPanel();
		operationPanel.copyButon = mOperationBar.findViewById(R.id.btn_copy);
		operationPanel.moveButton = mOperationBar.findViewById(R.id.btn_move);
		operationPanel.deleteButton = mOperationBar.findViewById(R.id.btn_delete);
		operationPanel.pasteButton = mOperationBar.findViewById(R.id.btn_paste);
		operationPanel.cancelButton = mOperationBar.findViewById(R.id.btn_cancel);
	}

	public void updateOperationPanel() {
		if (operationPanel == null) createOperationPanel();

		// The bar is shown only when pasting is allowed in this category and the device is usable:
		// a pending paste outside the All category hides it; otherwise it shows in Pick mode or
		// with a pending paste, provided the storage is local or the SMB device is connected. E.g.
		// Pick mode on SMB while disconnected gives false.
		boolean status = (!isAllCategory() && MyMainActivity.FILE_LIST.canPaste()) ? false : (isPackMode() || MyMainActivity.FILE_LIST.canPaste()) ? (((isSmb && MyMainActivity.getGlobalConfig().connectedWireless) || !isSmb) ? true : false) : false;
		mOperationBar.setVisibility(status ? View.VISIBLE : View.GONE);

		updatePasteFilesBar(status);

		if (status) updateOperationButtons();
	}

	private void updatePasteFilesBar(boolean status) {
		// The paste banner shows the clipboard count, e.g. 3 copied files with the bar visible
		// shows "paste 3"-style text; an empty clipboard hides it.
		int selectSize = MyMainActivity.FILE_LIST.getSelectedFiles().size();
		mPasteFilesBar.setVisibility((status && selectSize > 0) ? View.VISIBLE : View.GONE);

		TextView textView = (TextView) mPasteFilesBar.findViewById(R.id.paste_files_textview);
		if (textView != null) {
			textView.setText(mActivity.getString(R.string.paste_files, selectSize));
		}
	}

	private void updateOperationButtons() {
		if (operationPanel == null) {
			createOperationPanel();
		}

		// With files waiting in the clipboard only paste and cancel are offered; otherwise copy,
		// move and delete are offered and enabled only while something is selected.
		if (MyMainActivity.FILE_LIST.canPaste()) {
			operationPanel.copyButon.setVisibility(View.GONE);
			operationPanel.moveButton.setVisibility(View.GONE);
			operationPanel.deleteButton.setVisibility(View.GONE);
			operationPanel.pasteButton.setVisibility(View.VISIBLE);
			operationPanel.cancelButton.setVisibility(View.VISIBLE);
		} else {
			operationPanel.copyButon.setVisibility(View.VISIBLE);
			operationPanel.moveButton.setVisibility(View.VISIBLE);
			operationPanel.deleteButton.setVisibility(View.VISIBLE);
			operationPanel.pasteButton.setVisibility(View.GONE);
			operationPanel.cancelButton.setVisibility(View.GONE);

			boolean enabled = isInSelection();
			operationPanel.copyButon.setEnabled(enabled);
			operationPanel.moveButton.setEnabled(enabled);
			operationPanel.deleteButton.setEnabled(enabled);
		}
	}

	private void updateNavigationPanel() {
		if (navigationPanel == null) {
			createNavigationPanel();
		}

		// Pick mode swaps edit and back for select-all and cancel, then refreshes the operation
		// buttons for the current selection.
		if (isPackMode()) {
			navigationPanel.selectAllView.setVisibility(View.VISIBLE);
			navigationPanel.cancelView.setVisibility(View.VISIBLE);
			navigationPanel.editTextView.setVisibility(View.GONE);
			navigationPanel.backTextView.setVisibility(View.GONE);

			onItemChanged();
		} else {
			navigationPanel.selectAllView.setVisibility(View.GONE);
			navigationPanel.cancelView.setVisibility(View.GONE);
			navigationPanel.editTextView.setVisibility(View.VISIBLE);

			// Back visibility is left to updateNavigationBack, which may also store the parent
			// path in the button's tag.
			updateNavigationBack();
		}
	}

	protected void showNavigation(final boolean isShow){
		// Posted to the UI thread so subclasses can call it from loader threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (navigationPanel != null) {
					navigationPanel.titleTextView.setVisibility(isShow ? View.VISIBLE: View.INVISIBLE);
				}
				setNavigationEdit(isShow);
			}
		});
	}

	private void updateNavigationBack() {
		MyLog.d(TAG, "updateNavigationBack currentCategory = " + currentCategory);
		if (navigationPanel == null) createNavigationPanel();

		// Non-All categories other than Search always show back (it leaves the category);
		// otherwise back appears only below the root and its tag holds the parent path.
		if ((!isAllCategory()  && currentCategory != FileCategory.Search) ){
			navigationPanel.backTextView.setVisibility(View.VISIBLE);
		} else {
			if (!mRootPath.equals(mCurrentPath)) {
				String parentpath = StringUtils.getPathFromFilepath(mCurrentPath);
				// A top-level path has an empty parent, so the global root path is stored instead.
				if (parentpath.equals(""))
					parentpath = GlobalConsts.Path.ROOT_PATH;
				navigationPanel.backTextView.setTag(parentpath);
				navigationPanel.backTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setNavigationEdit(boolean show) {
		if (navigationPanel == null) createNavigationPanel();

		// Picture category never offers edit, and SMB media lists hide it until an album is open;
		// creating folders is offered only in the All category.
		if (isPictureCategory()) {
			navigationPanel.editTextView.setVisibility(View.GONE);
		} else if (isSmb && isMediaCategory() && !showAlbumList){
			navigationPanel.editTextView.setVisibility(View.GONE);
		} else {
			navigationPanel.editTextView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		navigationPanel.newTextView.setVisibility(!isAllCategory() ? View.GONE : View.VISIBLE);
	}

	protected void updateNavigationTitle() {
		String title = getNavigationTitle();

		MyLog.d(TAG, "title =>>> " + title + "  getCurrentTitle = " + getCurrentTitle() + " mCurrentPath = "+ mCurrentPath);

		// The title is computed on the calling thread and applied on the UI thread; a null or
		// empty title hides the view.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (navigationPanel == null) createNavigationPanel();
				if (title == null || title.equals("")){
					navigationPanel.titleTextView.setVisibility(View.GONE);
				}else{
					navigationPanel.titleTextView.setText(title);
					navigationPanel.titleTextView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private String getNavigationTitle() {
		String title;
		switch (currentCategory) {
		case Music:
			title = mActivity.getString(R.string.window_category_music);
			break;
		case Video:
			title = mActivity.getString(R.string.window_category_video);
			break;
		case Picture:
			title = mActivity.getString(R.string.window_category_picture);
			break;
		case Doc:
			title = mActivity.getString(R.string.window_category_doc);
			break;
		case Apk:
			title = mActivity.getString(R.string.window_category_app);
			break;
		case Custom:
			// Custom uses the user's saved name, falling back to the default custom label when
			// none is saved.
			title = SharedPreferencesHelper.getCustomizeName(mActivity);
			if (TextUtils.isEmpty(title)) title = mActivity.getString(R.string.my_custom);
			break;
		case Search:
			title = "搜索";
			break;
		default:
			// All and any other category use the subclass title.
			title = getTitle();
		}
		return title;
	}
	/**
	 * True while one album's contents are open inside a media category; back and the back button
	 * then return to the album overview instead of leaving.
	 */
	private boolean showAlbumList = false;
	private void onParentPathViewClick(View view) {
		MyLog.d(TAG, "onParentPathViewClick showAlbumList => " + showAlbumList);
		if (showAlbumList) {
			showAlbumDirs(); //return to show Album dirs
		} else {
			// Outside the All category, or at the root, back closes the activity, except in Search
			// where it continues below.
			if (!isAllCategory() || mRootPath.equals(mCurrentPath)){
				MyLog.d(TAG, "mRootPath = " + mRootPath + "  mCurrentPath = " + mCurrentPath + " / " + isAllCategory());
				if (currentCategory != FileCategory.Search) {
					getActivity().finish();
					return;
				}
			}
			// The tag is the parent path stored by updateNavigationBack; without it nothing is
			// navigated.
			Object tag = view.getTag();
			MyLog.d(TAG, "tag = " + tag + "  mCurrentPath = " + mCurrentPath + " / " + isAllCategory());
			if (tag != null) {
				String path = (String) tag;
				// In Search, going up from a result path that contains the term to a parent that
				// does not sets isSearch again; when the current path does not contain the term,
				// the search fragment hands back to fragment 0.
				if (currentCategory == FileCategory.Search){
					//点击父目录返回
					if (TextUtils.isEmpty(mCurrentPath) || mCurrentPath.contains(mSearchName)){
						if (!TextUtils.isEmpty(path) && !path.contains(mSearchName)){
							isSearch = true;
						}
					}else {
						((StorageListActivity) mActivity).switchFragment(0);
						return;
					}

				}
				// An empty parent path means the root.
				if (path.isEmpty()) {
					mCurrentPath = mRootPath;
				} else {
					mCurrentPath = path;
				}
				refreshFileList();
			} else {
				if (currentCategory == FileCategory.Search){
					((StorageListActivity) mActivity).switchFragment(0);
				}
			}
		}
	}

	/**
	 * Reloads whatever folder mCurrentPath names through the subclass loader.
	 */
	public void refreshFileList() {
		MyLog.d(TAG, "onParentPathViewClick refreshFileList mCurrentPath == " + mCurrentPath);
		onRefreshFileList(mCurrentPath);
	}

	private void setupClick(View view, int id) {
		View view1;
		if (view != null) {
			view1 = view.findViewById(id);
		} else {
			// A null container falls back to the navigation bar.
			view1 = mNavigationBar.findViewById(id);//nav bar
		}
		if (view1 != null) {
			view1.setOnClickListener(buttonClick);
		}
	}

	/**
	 * Enters Pick mode, refreshes both bars, then redraws rows so check boxes appear.
	 */
	private void onEditViewClick() {
		setCurrentMode(Mode.Pick);
		updateNavigationPanel();
		updateOperationPanel();
		onDataChanged();
	}

	private void onCancelViewClick() {
		// Read before the clipboard is cleared so the branch below uses the state that was active
		// when cancel was pressed.
		boolean moveState = MyMainActivity.FILE_LIST.isMoveState();

		MyMainActivity.FILE_LIST.clearFileInfos();
		setCurrentMode(Mode.View);
		updateNavigationPanel();
		updateOperationPanel();
		setPullToRefreshEnabled(true);

		// A cancelled move reloads the folder; otherwise the selection is cleared, and
		// clearSelection redraws on its own, so onDataChanged is called only when nothing was
		// selected.
		if (moveState) {
			refreshFileList();
		} else {
			if (isInSelection()) {
				clearSelection();
			} else {
				onDataChanged();
			}
		}
	}

	/**
	 * Same exit from Pick mode as cancel, but the shared clipboard is kept so a copy or move stays
	 * ready to paste.
	 */
	private void onResetView() {
		setCurrentMode(Mode.View);
		updateNavigationPanel();
		updateOperationPanel();
		setPullToRefreshEnabled(true);

		if (isInSelection()) {
			clearSelection();
		} else {
			onDataChanged();
		}
	}

	private void onSelectAllViewClick() {
		// Toggles between selecting every row and selecting none, then refreshes the bar buttons.
		if (!isSelectedAll()) {
			onOperationSelectAll();
		} else {
			clearSelection();
		}
		onItemChanged();
	}

	private void onOperationSelectAll() {
		// The checked list is rebuilt from scratch so no item is added twice.
		mCheckedFileList.clear();
		for (FileInfo fileInfo : getAllFileInfos()) {
			fileInfo.selected = true;
			mCheckedFileList.add(fileInfo);
		}
		onDataChanged();
	}

	/**
	 * Wires one sort button and, when it is the active sort, shows the ascending or descending
	 * icon and the pressed state.
	 */
	private void setupWindowClick(View view, int id) {
		View button = view.findViewById(id);
		if (button != null) {
			button.setOnClickListener(windowClick);
			switch (id) {
				case R.id.sort_name:
					if (fileSort.match(FileSort.SortMethod.name)) {
						ImageView menu = (ImageView) button;
					menu.setImageResource(fileSort.isAsc() ? R.drawable.icon_sort_name_asc : R.drawable.icon_sort_name_des);
					button.setPressed(true);
				}
				break;
				case R.id.sort_time:
					if (fileSort.match(FileSort.SortMethod.date)) {
						ImageView menu = (ImageView) button;
						menu.setImageResource(fileSort.isAsc() ? R.drawable.icon_sort_time_asc : R.drawable.icon_sort_time_des);
						button.setPressed(true);
					}
					break;
				case R.id.sort_type:
					if (fileSort.match(FileSort.SortMethod.type)) {
						ImageView menu = (ImageView) button;
						menu.setImageResource(fileSort.isAsc() ? R.drawable.icon_sort_type_asc : R.drawable.icon_sort_type_des);
						button.setPressed(true);
					}
					break;
				case R.id.sort_size:
					if (fileSort.match(FileSort.SortMethod.size)) {
						ImageView menu = (ImageView) button;
						menu.setImageResource(fileSort.isAsc() ? R.drawable.icon_sort_size_asc : R.drawable.icon_sort_size_des);
						button.setPressed(true);
					}
				break;
			}
		}
	}

	private AlertDialog winDowDialog;
	/**
	 * Builds the sort dialog; windowClick dismisses it after a choice and the cancel listener
	 * clears the reference when it is cancelled.
	 */
	private void onTitleViewClick(View parent) {
		View view = mActivity.getLayoutInflater().inflate(R.layout.menu_window, null);

		setupWindowClick(view, R.id.sort_name);
		setupWindowClick(view, R.id.sort_type);
		setupWindowClick(view, R.id.sort_size);
		setupWindowClick(view, R.id.sort_time);

		winDowDialog = new AlertDialog.Builder(mActivity).setView(view)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				MyLog.d(TAG, "winDowDialog dismiss ");
				winDowDialog = null;
			}
		})
		.create();
		winDowDialog.show();
	}

	private void onOperationCreateFolder() {
		// Creating a folder on SMB needs a connected device; otherwise only a message is shown.
		if (isSmb && !MyMainActivity.getGlobalConfig().connectedWireless) {
			showMessage(mActivity.getString(R.string.device_unavailable));
		} else {
			TextInputDialog dialog = new TextInputDialog(mActivity, mActivity.getString(R.string.operation_create_folder), mActivity.getString(R.string.operation_create_folder_message), mActivity.getString(R.string.new_folder_name), new OnFinishListener() {
				@Override
				public boolean onFinish(String... params) {
					// The dialog receives doCreateFolder's result, true only when a local folder
					// was created.
					return doCreateFolder(params[0]);
				}
			});
			dialog.show();
		}
	}

	private boolean doCreateFolder(final String name) {
		// Any selection is dropped before the new folder row is appended.
		clearSelection();

		if (!TextUtils.isEmpty(name)) {
			// SMB creation runs on a worker thread and posts the result through mHandler, so this
			// method returns false at once on that path; an empty returned name counts as failure.
			if (isSmb) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						final String newName = fileOperationService.createFolder(mCurrentPath, name);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (!TextUtils.isEmpty(newName)) {
									doCreateFolderResult(true, newName);
								} else {
									doCreateFolderResult(false, "");
								}
							}
						});
					}
				}).start();
			} else {
				// Local creation is synchronous; a null name from the service counts as failure.
				String newName = fileOperationService.createFolder(mCurrentPath, name);
				if (newName != null) {
					doCreateFolderResult(true, newName);
					return true;
				}
				doCreateFolderResult(false, "");
			}
		}
		return false;
	}

	private void onOperationRename() {
		if (isInSelection()) {
			// Renames only the first checked item; the reference is kept before clearSelection
			// empties the list.
			final FileInfo fileInfo = mCheckedFileList.get(0);

			clearSelection();
			MyLog.d(TAG, "-onOperationRename-");

			String fileNameTitle = "文件名称";  //TODO i18n
			if (fileInfo.isDir)  fileNameTitle = "文件夹名称";
			new RenameAlertDialog(getActivity()).builder()
			.setTitle("重命名")
			.setMsg(fileNameTitle)
			.setFileName(fileInfo.fileName)
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.confirm), new RenameAlertDialog.OnRenameListener() {
				@Override
				public void onRename(String name) {
					doRename(fileInfo, name);
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			})
			.show();
		}
	}

	private void doRename(final FileInfo fileInfo, final String newName) {
		// An empty new name is ignored with no message.
		if (!TextUtils.isEmpty(newName)) {
			MyLog.d(TAG, "newName =1 " + newName);
			// SMB renames run on a worker thread and report through mHandler; local renames report
			// immediately.
			if (isSmb) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						final boolean isSuccess = fileOperationService.rename(fileInfo, newName);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (isSuccess) {
									doRenameResult(true, fileInfo, newName);
								} else {
									doRenameResult(false, fileInfo, newName);
								}
							}
						});
					}
				}).start();
			} else if(fileOperationService.rename(fileInfo, newName)){
				doRenameResult(true, fileInfo, newName);
			} else {
				doRenameResult(false, fileInfo, newName);
			}
		}
	}

	private void onOperationDelete() {
		// getSelectedFileList returns the live checked list, which clearSelection empties, so the
		// selection is copied first.
		ArrayList<FileInfo> selectedFileInfos = new ArrayList<>();
		selectedFileInfos.addAll(getSelectedFileList());
		clearSelection(); 

		doOperationDelete(selectedFileInfos); 
	}

	private void doOperationDelete(final ArrayList<FileInfo> fileInfos) {
		// A further private copy is held by the dialog callbacks, which run later.
		final ArrayList<FileInfo> selectedFileInfos = new ArrayList<>(fileInfos);
		MyLog.d(TAG, "selectedFileInfos = " + selectedFileInfos.size());

		new com.velrelin.yuwei.dialog.AlertDialog(mActivity).builder()
				.setCancelable(false)
				.setMsg(mActivity.getString(R.string.operation_delete_confirm_message))
				.setPositiveButton(mActivity.getString(R.string.confirm), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The progress dialog opens only when the service accepted the delete;
						// completion arrives through onProgressFinish, which hides it and reloads.
						if (fileOperationService.delete(selectedFileInfos)){
							((StorageListActivity) mActivity).showProgressDialog(R.string.operation_deleting);
						}
						onResetView();
					}
				})
				.setNegativeButton(mActivity.getString(R.string.cancel), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onResetView();
					}
				}).show();
	}

	private void onOperationCopy() {
		ArrayList<FileInfo> selectedFileInfos = getSelectedFileList();
		onOperationCopy(selectedFileInfos);
	}

	/**
	 * Puts the selection into the shared clipboard in copy state, then leaves Pick mode.
	 */
	private void onOperationCopy(final ArrayList<FileInfo> fileInfos) {
		MyMainActivity.FILE_LIST.copyFileInfos(fileInfos);
		onResetView();
	}

	private void onOperationMove() {
		MyLog.d(TAG, "onOperationMove =1 " + MyMainActivity.FILE_LIST.isMoveState());
		// Puts the selection into the shared clipboard in move state; the paste happens later in
		// whichever folder is open.
		MyMainActivity.FILE_LIST.moveFileInfos(getSelectedFileList());
		MyLog.d(TAG, "onOperationMove =2 " + MyMainActivity.FILE_LIST.isMoveState());
		onResetView();
		MyLog.d(TAG, "onOperationMove =3 " + MyMainActivity.FILE_LIST.isMoveState());
	}

	private void onOperationShare() {
		// Copied before clearing, as in delete, so the share gets the files that were selected.
		ArrayList<FileInfo> selectedFileInfos = new ArrayList<>();
		selectedFileInfos.addAll(getSelectedFileList());

		clearSelection();
		onResetView();

		if (!selectedFileInfos.isEmpty()){
			ShareController mShareController = new ShareController(mActivity, isSmb, selectedFileInfos);
			mShareController.onShare();
		}
	}

	private void onOperationPaste() {
		MyLog.d(TAG, "onOperationMove =4 " + MyMainActivity.FILE_LIST.isMoveState());
		// Pastes the clipboard into mCurrentPath and then clears it; an empty clipboard does
		// nothing.
		ArrayList<FileInfo> fileList = MyMainActivity.FILE_LIST.getSelectedFiles();
		if (!fileList.isEmpty()) {
			MyLog.d(TAG, "isMoveState = " + MyMainActivity.FILE_LIST.isMoveState());
			if (MyMainActivity.FILE_LIST.isMoveState()) {
				boolean isMove = false;
				if(fileList.size() >0){
					FileInfo info = fileList.get(0);
					// The first file decides for all: a move within the same side (SMB to SMB or
					// local to local) is a real move, and an SMB move also needs the source path
					// to contain this root. E.g. a local file pasted into an SMB folder gives
					// isMove false and goes through transfer.
					isMove = ((isSmb && info.isSmb) || (!isSmb && !info.isSmb)) ? true : false;
					MyLog.d(TAG, "isSmb =1 " + isSmb + "  info.isSmb = " + info.isSmb + " isMove = "+ isMove);
					if (isSmb) {
						MyLog.d(TAG, "isSmb =2 " + info.filePath + "  mRootPath = " + mRootPath);
						if (!info.filePath.contains(mRootPath)) {
							isMove = false;
						}
					}
					MyLog.d(TAG, "isSmb =3 " + isSmb + "  info.isSmb = " + info.isSmb + " isMove = "+ isMove);
				}


				if (isMove) {
					MyLog.d(TAG, "isMove = move");
					if (fileOperationService.move(this.mCurrentPath, fileList)) {
						((StorageListActivity) mActivity).showProgressDialog(R.string.operation_file_moving);
					}
				} else {
					MyLog.d(TAG, "isMove = transfer");
					fileOperationService.transfer(this.mCurrentPath, fileList);
				}
			} else {
				MyLog.d(TAG, "fileOperationService = " + fileOperationService + "   mCurrentPath = " + mCurrentPath);
				fileOperationService.copy(this.mCurrentPath, fileList);
			}

			// The clipboard is emptied once the operation is handed off, and the bar is recomputed
			// so paste disappears.
			MyMainActivity.FILE_LIST.clearFileInfos();
			updateOperationPanel();
		}
	}

	private void doRenameResult(boolean isSuccess, FileInfo fileInfo, String newName) {
		MyLog.d(TAG, "doRenameResult isSuccess = " + isSuccess);
		if (isSuccess) {
			// The new path is the old file's folder joined with the new name.
			String newPath = StringUtils.makePath(StringUtils.getPathFromFilepath(fileInfo.filePath), newName);
			// Called before fileInfo is changed, because the cache update needs the old name, path
			// and parent.
			onFileUpdated(fileInfo.fileName, fileInfo.filePath, fileInfo.parentPath, newName, newPath, fileInfo.parentPath);

			fileInfo.fileName = newName;
			fileInfo.filePath = newPath;

			onDataChanged();
		} else {
			new AlertDialog.Builder(mActivity).setMessage(mActivity.getString(R.string.operation_rename_fail)).setPositiveButton(R.string.confirm_know, null).create().show();
		}
	}

	private void doCreateFolderResult(boolean isSuccess, String newName) {
		if (isSuccess) {
			// A row for the new folder is built and appended at the end, and the list scrolls to
			// the last row so it is visible.
			FileInfo fileInfo = FileInfo.getFileInfo(isSmb, mCurrentPath, newName);
			addSingleFile(fileInfo);
			updateListViewSelection(getRefreshableView().getCount() - 1);
			onFileAppended(fileInfo);
		} else {
			new AlertDialog.Builder(mActivity).setMessage(mActivity.getString(R.string.fail_to_create_folder)).setPositiveButton(R.string.confirm, null).create().show();
		}
	}

	protected void addSingleFile(FileInfo newFile) {
		mFileList.add(newFile);

		showEmptyView(false);
		onDataChanged();
	}

	/**
	 * Merges a batch into mFileList: an entry equal to one already present only takes the new
	 * childrens, anything else is appended.
	 */
	protected void addFiles(boolean isPullToRefresh, List<FileInfo> array) {
		for (FileInfo file : array) {
			int index = mFileList.indexOf(file);
			if (index != -1) {
				mFileList.get(index).childrens = file.childrens;
			} else {
				mFileList.add(file);
			}
		}

		// While an album is open inside a media category, the merge is kept without redrawing the
		// open album.
		if (!isMediaCategory() || !showAlbumList) {
			showEmptyView(false);
			onDataChanged();
		}
	}

	private void onListItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
		FileInfo lFileInfo = getItem(pos);
		if (lFileInfo == null) {
			MyLog.e(TAG, "file does not exist on position:" + pos);
			return;
		}

		// Long presses do nothing while files wait to be pasted.
		if(!MyMainActivity.FILE_LIST.canPaste()){
			if (isPackMode()) {
				boolean selected = lFileInfo.selected;
				ImageView check = (ImageView) v.findViewById(R.id.file_checkbox);
				// The icon is set from the old value before flipping, so it shows the new state.
				check.setImageResource(selected ? R.drawable.btn_check_off : R.drawable.btn_check_on);
				lFileInfo.selected = !selected;
				onCheckItem(lFileInfo);
				onItemChanged();
			} else if (isInSelection()) {
				clearSelection();
			} else {
				onEditViewClick();
				boolean selected = lFileInfo.selected;
				ImageView check = (ImageView) v.findViewById(R.id.file_checkbox);
				check.setImageResource(selected ? R.drawable.btn_check_off : R.drawable.btn_check_on);
				lFileInfo.selected = !selected;
				onCheckItem(lFileInfo);
				onItemChanged();
			}
		}

	}
	
	private void onListItemClick(AdapterView<?> parent, View v, int pos, long id) {
		MyLog.d(TAG, "OnItemClickListener:" + this);
		FileInfo lFileInfo = getItem(pos);
		if (lFileInfo == null) {
			MyLog.e(TAG, "file does not exist on position:" + pos);
			return;
		}

		// In Pick mode a tap toggles the row, except in the Picture category where taps still open
		// items.
		if (isPackMode() && !isPictureCategory()) {
			boolean selected = lFileInfo.selected;
			ImageView check = (ImageView) v.findViewById(R.id.file_checkbox);
			check.setImageResource(selected ? R.drawable.btn_check_off : R.drawable.btn_check_on);
			lFileInfo.selected = !selected;
			onCheckItem(lFileInfo);
			onItemChanged();
			return;
		}

		if (isInSelection()) {
			clearSelection();
		}

		// A file is opened and recorded in history; a folder is opened according to the category.
		if (!lFileInfo.isDir) {
			viewFile(lFileInfo);
			addHistory(lFileInfo);
		} else {
			// In media categories a folder row is an album, opened from its already loaded
			// children without a new load.
			if (isMediaCategory()) {
				onRefreshFileList(lFileInfo);
			} else {
				String path;
				// Search results carry full paths, while normal rows are joined to mCurrentPath.
				if(currentCategory.equals(FileCategory.Search)){
					if (isSearch){
						return;
					}else{
						path = lFileInfo.filePath;
					}

				}else{
					path = getAbsoluteName(mCurrentPath,lFileInfo.fileName);
				}
				MyLog.d(TAG, "onRefreshFileList path = " + path);
				// For SMB the server is asked to refresh the folder's listing before it is loaded.
				if (isSmb) {
					filelistUpdate2(path);
				}
				onRefreshFileList(path);
			}
		}
	}

	public void onSortChanged(FileSort.SortMethod s, boolean isRefresh) {
		// The sort method is updated in fileSort and the list resorted; isRefresh is not used
		// here.
		fileSort.updateSort(s);
		sortCurrentList();
	}

	public void sortCurrentList() {
		// Sorts mFileList in place so both adapters see the new order.
		Collections.sort(mFileList, fileSort.getComparator());
		onDataChanged();
	}

	public int getItemCount() {
		return mFileList.size();
	}

	/**
	 * true turns the list's pull gesture off; false allows pulling from the top.
	 */
	protected void disabledPullRefresh(boolean b) {
		if (mListView != null) {
			mListView.setMode(b ? PullToRefreshBase.Mode.DISABLED : PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	//TODO: only linear layout view. has not implement the grid layout adapter.
	protected ListView getRefreshableView() {
		return mListView.getRefreshableView();
	}

	public void onDataChanged() {
		//refresh can update the selection icon
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the adapter of the visible view is notified, and its pull-to-refresh
				// animation is ended.
				if (viewAlbumGridView()) {
					mGridAdapter.notifyDataSetChanged();
					mGridView.onRefreshComplete();
				} else {
					mListAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Every posted UI update goes through the host activity's UI thread.
	 */
	public void runOnUiThread(Runnable runnable) {
		mActivity.runOnUiThread(runnable);
	}

	protected View getViewById(int id) {
		return mRootView.findViewById(id);
	}

	protected void showProgressView(boolean isVisible) {
		if (progressView == null) progressView = getViewById(R.id.progress_view);
		progressView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	protected void showEmptyView(boolean isVisible) {
		if (emptyView == null) emptyView = getViewById(R.id.empty_view);
		emptyView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	private boolean onOperationUpLevel() {
		boolean result = false;
		// At the root there is no up level, so false is returned and onBackPressed passes that on.
		if (mRootPath.equals(mCurrentPath)) {
			result = false;
		} else {
			// Uses java.io.File to take the parent, e.g. /a/b becomes /a.
			String path = new File(mCurrentPath).getParent();
			onRefreshFileList(path);
			result = true;
		}
		return result;
	}

	/**
	 * Changing category rebuilds layout, title and operation bar; Search does not reload here
	 * because its results come from delayRun.
	 */
	public void setFileCategory(FileCategory category) {
		currentCategory = category;

		updateListLayout();
		updateNavigationTitle();
		updateOperationPanel();
		if (currentCategory != FileCategory.Search) refreshFileList();
	}

	protected boolean isAllCategory() {
		// A null category is treated as All.
		return currentCategory == null ? true : (currentCategory.equals(FileCategory.All) ? true : false);
	}

	protected FileCategory getCurrentCategory() {
		return currentCategory;
	}

	protected boolean isMediaCategory() {
		// Media categories are Picture, Doc, Video and Music; they use album-style navigation.
		return currentCategory == null ? false : (currentCategory.equals(FileCategoryHelper.FileCategory.Picture) || currentCategory.equals(FileCategoryHelper.FileCategory.Doc)
		|| currentCategory.equals(FileCategoryHelper.FileCategory.Video) || currentCategory.equals(FileCategoryHelper.FileCategory.Music));
	}

	protected boolean isPictureCategory() {
		return currentCategory == null ? false : currentCategory.equals(FileCategoryHelper.FileCategory.Picture);
	}

	private boolean checkFileCategory() {
		return false;
	}

	public void addHistory(final FileInfo fileInfo) {
		// The root itself is never recorded.
		if (mRootPath.equals(fileInfo.filePath)) {
			return ;
		}
		final String deviceId = getDevice();
		if (deviceId == null || deviceId.equals("")) {
			return;
		}

		// The database write runs on FILE_LIST's executor rather than the calling thread.
		MyMainActivity.FILE_LIST.execute(new Runnable() {
			@Override
			public void run()
			{
				pathInfoDao.saveInfo(new PathInfo(deviceId, fileInfo.fileName, fileInfo.filePath, fileInfo.modifiedDate, fileInfo.fileSize));
			}
		});
	}

	public void clearHistory() {
		final String deviceId = getDevice();
		if (deviceId == null || deviceId.equals("")) {
			return;
		}

		MyMainActivity.FILE_LIST.execute(new Runnable() {
			@Override
			public void run()
			{
				pathInfoDao.delete(deviceId);
			}
		});
	}

	/**
	 * Opens the file with an external app; when no activity can handle it the failure is only
	 * logged.
	 */
	public void viewFile(FileInfo fileInfo) {
		MyLog.d(TAG,"ViewFile: "+fileInfo);
		try {
			IntentBuilder.viewFile(mActivity, fileInfo.filePath, fileInfo.isSmb, this);
		} catch (ActivityNotFoundException e) {
			MyLog.e(TAG, "fail to view file: " + e.toString());
		}
	}

	/**
	 * Avoids a double separator at the root, e.g. ("/", "a") gives "/a" while ("/x", "a") gives
	 * "/x/a".
	 */
	private String getAbsoluteName(String path1,String name) {
		return path1.equals(File.separator)?(path1 + name):(path1 + File.separator + name);
	}

	private Dialog historyDialog;
	protected void onHistory() {
		// Any earlier history dialog is closed so only one is open.
		if (historyDialog != null) {
			historyDialog.dismiss();
			historyDialog = null;
		}

		final View view = LayoutInflater.from(mActivity).inflate(R.layout.history_list, null);
		ListView listView = (ListView) view.findViewById(R.id.history_listview);
		ArrayList<PathInfo> list = new ArrayList<PathInfo>();
		// History rows come from the database for the current device.
		list.addAll(pathInfoDao.getInfosByDevice(getDevice()));

		final CustomAdapter<PathInfo> adapter = new CustomAdapter<PathInfo>(mActivity, R.layout.history_item, list) {
			@Override
			public void convert(ViewHolder holder, int position, PathInfo item) {
				holder.setText(R.id.item_text, item.name);
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				historyDialog.dismiss();
				historyDialog = null;

				PathInfo pathInfo = (PathInfo) adapter.getItem(position);
				if (pathInfo != null && pathInfo.path != null) {
					// Choosing an entry opens its path in the All category; an empty saved path
					// means the root.
					mCurrentPath = pathInfo.path.isEmpty() ? mRootPath : pathInfo.path;
					setFileCategory(FileCategoryHelper.FileCategory.All);
				}
			}
		});
		historyDialog = new AlertDialog.Builder(mActivity)
		.setTitle(R.string.window_history)
		.setView(view)
		.setNegativeButton(R.string.window_history_clear, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The clear button removes this device's history in the background after closing
				// the dialog.
				historyDialog.dismiss();
				historyDialog = null;
				clearHistory();
			}
		}).
		create();
		historyDialog.show();
	}

	@Override
	public boolean onBackPressed() {
		// Returns true when back was handled here; only a failed up-level step at the root returns
		// false.
		boolean result = true;
		if (isInSelection()) { //判断是否需要显示选择状态.
			clearSelection();
		}

		// Pick mode is left first, then an open album returns to the overview, then All-category
		// browsing goes up, and any other case closes the activity.
		if (isPackMode()) {
			onCancelViewClick();
		} else if (checkFileCategory()) {
		} else if (showAlbumList) {
			showAlbumDirs(); //return to show Album dirs
		} else {
			if (isAllCategory() && !mRootPath.equals(mCurrentPath)) {
				result = onOperationUpLevel();
			} else {
				getActivity().finish();
			}
		}
		return result;
	}

	/**
	 * Puts the list in loading state for path: empties it, updates path and bar, shows the
	 * progress view and disables pull and taps until results arrive.
	 */
	protected void initListView(final String path) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mFileList.clear();
				updatePath(path);
				updateNavigationBack();
				updateNavigationTitle();
				sortCurrentList();

				showProgressView(true);
				showEmptyView(false);
				setPullToRefreshEnabled(false);
				setEnabled(false);
			}
		});
	}

	protected void setPullToRefreshEnabled(final boolean b) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListView.setPullToRefreshEnabled(b);
			}
		});
	}

	private boolean viewAlbumGridView() {
		return isPictureCategory() && !showAlbumList;
	}

	/**
	 * Fills the shared list with new results and restores the scroll row pos; album grids go
	 * through updateGridView instead.
	 */
	protected void updateListView(boolean isPullToRefresh, final List<FileInfo> fileList, final String filepath, final int pos) {
		MyLog.d(TAG, "updateListView viewAlbumGridView = " + viewAlbumGridView() + " showAlbumList = " + showAlbumList);
		
		if (viewAlbumGridView()) {
			updateGridView(fileList, filepath, pos);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mFileList.clear();
					mFileList.addAll(fileList);
					sortCurrentList();
					showProgressView(false);
					// The empty view appears exactly when the new result list has no entries.
					showEmptyView(fileList.size() == 0);
					setPullToRefreshEnabled(true);
					setEnabled(true);

					updateListViewSelection(pos);
				}
			});

			// Runs on the calling thread after posting, so a pull-to-refresh inside an open album
			// can reopen it from the current album list.
			refreshAlbumList(isPullToRefresh);
		}
	}

	/**
	 * Same refill as updateListView but without restoring a scroll row, used for the album grid.
	 */
	protected void updateGridView(final List<FileInfo> fileList, final String filepath, final int pos) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mFileList.clear();
				mFileList.addAll(fileList);
				sortCurrentList();
				showProgressView(false);
				showEmptyView(fileList.size() == 0);
				setPullToRefreshEnabled(true);
				setEnabled(true);
			}
		});
	}

	protected void refreshListView(final boolean isPullToRefresh) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Inside an open album, refreshing rebuilds it from mAlbumList; otherwise the
				// current rows are redrawn and loading state is ended.
				if (isMediaCategory() && showAlbumList) {
					refreshAlbumList(isPullToRefresh);
				} else {
					onDataChanged();

					showProgressView(false);
					showEmptyView(mFileList.size() == 0);
					setPullToRefreshEnabled(true);
					setEnabled(true);
				}
			}
		});
	}

	/**
	 * Clears the list and ends every loading indicator, used when a load produced nothing to show.
	 */
	protected void resetView(String filepath) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mFileList.clear();
				sortCurrentList();
				mListView.onRefreshComplete();
				showProgressView(false);
				setPullToRefreshEnabled(true);
				setEnabled(true);
			}
		});
	}

	private void updatePath(String path) {
		mCurrentPath = path;
	}

	private int getFirstVisiblePosition() {
		return getRefreshableView().getFirstVisiblePosition();
	}

	public void clearSelection() {
		// Unchecks every held item and empties the list; with no selection it does not even
		// redraw.
		if (mCheckedFileList.size() > 0) {
			for (FileInfo fileInfo : mCheckedFileList) {
				if (fileInfo != null) fileInfo.selected = false;
			}

			mCheckedFileList.clear();
			onDataChanged();
		}
	}

	/**
	 * Returns the live list, not a copy; callers that clear the selection afterwards copy it
	 * first.
	 */
	public ArrayList<FileInfo> getSelectedFileList() {
		return mCheckedFileList;
	}

	/**
	 * Keeps mCheckedFileList in step with the flag just set by the caller.
	 */
	private boolean onCheckItem(FileInfo fileInfo) {
		if (fileInfo.selected) {
			mCheckedFileList.add(fileInfo);
		} else {
			mCheckedFileList.remove(fileInfo);
		}
		return true;
	}

	public ArrayList<FileInfo> getAllFileInfos() {
		return mFileList;
	}

	private boolean isSelectedAll() {
		// An empty folder never counts as fully selected, so select-all on it selects nothing.
		return mFileList.size() == 0 ? false : (mCheckedFileList.size() == mFileList.size());
	}

	private void updateListViewSelection(final int pos) {
		// Posted to the list view so the selection is applied after the adapter change has been
		// laid out.
		mListView.post(new Runnable() {
			@Override
			public void run() {
				getRefreshableView().setSelection(pos);
			}
		});
	}

	private FileInfo getItem(int pos) {
		// Positions outside the list give null, e.g. -1 from tapping the list header.
		return (pos >= 0 && pos <= mFileList.size()-1) ? mFileList.get(pos) : null;
	}

	/**
	 * One stack entry: a folder path and the first visible row when it was left.
	 */
	class PathScrollPositionItem {
		String path;
		int pos;
		PathScrollPositionItem(String s, int i) {
			path = s;
			pos = i;
		}
	}

	protected ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<PathScrollPositionItem>();
	protected String mPreviousPath;
	//return current list position.
	protected int computeScrollPosition(String path) {
		int pos = 0;

		if (mPreviousPath != null) {
			if (path.startsWith(mPreviousPath)) {
				int firstVisiblePosition = getFirstVisiblePosition();

				// Reopening the same folder whose entry is on top only updates that entry's row
				// and returns it.
				if ((mScrollPositionList.size() != 0) && mPreviousPath.equals(mScrollPositionList.get(mScrollPositionList.size() - 1).path)) {
					mScrollPositionList.get(mScrollPositionList.size() - 1).pos = firstVisiblePosition;
					MyLog.d(TAG, "computeScrollPosition: update item: " + mPreviousPath + " " + firstVisiblePosition + " stack count:" + mScrollPositionList.size());
					pos = firstVisiblePosition;
				} else {
					mScrollPositionList.add(new PathScrollPositionItem(mPreviousPath, firstVisiblePosition));
					MyLog.d(TAG, "computeScrollPosition: add item: " + mPreviousPath + " " + firstVisiblePosition + " stack count:" + mScrollPositionList.size());
				}
			} else {
				int i = 0;
				while (i < mScrollPositionList.size()) {
					if (path.startsWith(mScrollPositionList.get(i).path)) {
						i++;
					} else {
						break;
					}
				}

				if (i > 0) {
					pos = mScrollPositionList.get(i - 1).pos;
				}

				// Pops the last matching entry and everything after it; when nothing matched (i is
				// 0) the whole stack is cleared.
				for (int j = mScrollPositionList.size() - 1; j >= i - 1 && j >= 0; j--) {
					mScrollPositionList.remove(j);
				}
			}
		}

		MyLog.d(TAG, "computeScrollPosition: result pos: " + path + " " + pos + " stack count:" + mScrollPositionList.size());
		mPreviousPath = path;
		return pos;
	}

	/**
	 * Asks the server to refresh its listing of an SMB folder; the result is only logged and any
	 * exception is caught.
	 */
	protected void filelistUpdate(final String filePath){
		try {

			String filepath = filePath;
			if (filepath != null && filepath.startsWith("smb://") == false) {
				filepath = "smb://" + filepath;
			}
			if (filepath != null && filepath.endsWith("/") == false) {
				filepath += "/";
			}
			String path = SmbBuilder.getAbsolutePath(filepath);
			MyLog.d(TAG, "filelistUpdate path = " + path + " filePath = " + filepath);
			HttpConnection.filelistUpdate(mActivity, path, new AsyncHttpResponseHandler() {
				@Override
				@SuppressLint("UseValueOf")
				public void onSuccess(int statusCode, Header[] headers, byte responseBody[]) {
					MyLog.d(TAG, "onSuccess, ");
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					MyLog.d(TAG, "onFailure, statusCode:" + statusCode + " "
							+ error.getMessage());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void filelistUpdate2(final String filePath) {
		try {

			String filepath = filePath;
			if (filepath.startsWith("smb://") == false) {
				filepath = "smb://" + filepath;
			}
			String path = SmbBuilder.getAbsolutePath(filepath);
			MyLog.d(TAG, "filelistUpdate2 path = " + path + " filePath = " + filepath);
			HttpConnection.filelistUpdate(mActivity, path, 2, new AsyncHttpResponseHandler() {
				@Override
				@SuppressLint("UseValueOf")
				public void onSuccess(int statusCode, Header[] headers, byte responseBody[]) {
					MyLog.d(TAG, "onSuccess, ");
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					MyLog.d(TAG, "onFailure, statusCode:" + statusCode + " "
							+ error.getMessage());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProgressStart() {
		// Paired with onScreenRelease in onProgressFinish around a long operation.
		MyMainActivity.FILE_LIST.onScreenAcquire();
	}

	@Override
	public void onProgressFinish() {
		// The reload runs on the UI thread, while the progress dialog is hidden and the screen
		// released directly on the calling thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				clearSelection();
				refreshFileList();
			}
		});
		((StorageListActivity) mActivity).hideProgressDialog();
		MyMainActivity.FILE_LIST.onScreenRelease();
	}

	@Override
	public void onFileChanged(String path, String[] filePaths) {
	}

	@Override
	public void onFileDeleted(final FileInfo ret) {
		// Only SMB items are tracked: the deleted entry leaves the device's cache keyed by its
		// serial number, then the parent folder's server listing is refreshed.
		if (ret != null && ret.isSmb == true){
			fileInfoDao.delete(MyMainActivity.getGlobalConfig().sn, ret.fileName, ret.filePath);
			if(ret.isSmb){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						MyLog.d(TAG, "onFileDeleted parentPath => " + ret.parentPath + "  filePath = " + ret.filePath);
						filelistUpdate(ret.parentPath);
					}
				});
			}
		}
	}

	@Override
	public void onFileAppended(final FileInfo ret) {
		if (ret != null && ret.isSmb == true){
			// In All the cache entry is filed under the parent path; in other categories it is
			// filed under the current category.
			if (isAllCategory()) {
				fileInfoDao.addInfo(MyMainActivity.getGlobalConfig().sn, ret.parentPath, ret);
			} else {
				fileInfoDao.addInfo(MyMainActivity.getGlobalConfig().sn, getCurrentCategory(), ret); 
			}

			if(ret.isSmb){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						filelistUpdate(ret.parentPath);
					}
				});
			}
		}
	}

	@Override
	public void onFileUpdated(final String path, final String filePath, final String parentPath, final String newPath,
		final String newFilepath, final String newParentPath) {
		// Only SMB fragments update the cache, replacing the old name and path with the new ones
		// and refreshing the old parent's server listing.
		if (isSmb){
			fileInfoDao.updateInfo(MyMainActivity.getGlobalConfig().sn, path, filePath, parentPath, newPath, newFilepath, newParentPath);
			if(isSmb){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						filelistUpdate(parentPath);
					}
				});
			}
		}
	}

	/**
	 * Album overview entries kept by subclasses so an open album can be left or reopened without
	 * reloading.
	 */
	protected ArrayList<FileInfo> mAlbumList = new ArrayList<FileInfo>();
	private String showAlbumPath;

	/**
	 * Closes the open album and shows the overview grid from mAlbumList.
	 */
	private void showAlbumDirs() {
		showAlbumList = false;
		showAlbumPath = null;
		setNavigationEdit(true);
		updateListLayout();

		updateGridView(mAlbumList, null, 0);
	}

	/**
	 * Opens one album: its children become the list content, shown in the list layout with edit
	 * enabled.
	 */
	public void onRefreshFileList(FileInfo lFileInfo) {
		showAlbumList = true;
		showAlbumPath = lFileInfo.filePath;
		setNavigationEdit(true);
		updateListLayout();

		updateListView(false, lFileInfo.childrens, null, 0);
	}

	/**
	 * On a pull in an open album, finds that album in mAlbumList by path or by
	 * StringUtils.getFilepath of its path and reopens it; if it no longer exists the overview is
	 * shown.
	 */
	protected void refreshAlbumList(boolean isPullToRefresh) {
		if (isPullToRefresh && isMediaCategory() && showAlbumList) {
			boolean status = false;
			if (!TextUtils.isEmpty(showAlbumPath) && !mAlbumList.isEmpty()) {
				for (FileInfo info : mAlbumList) {
					if (info.filePath != null && (showAlbumPath.equals(info.filePath) || showAlbumPath.equals(StringUtils.getFilepath(info.filePath)))) {
						status = true;
						onRefreshFileList(info);
						break;
					}
				}
			}

			if (!status) {
				showAlbumDirs();
			}
		}
	}
}
