/*
 * Lets the user browse folders and pick a file, returning it as a file Uri in the result intent.
 * Every navigation path (list clicks, the back text whose tag holds the parent path, and the back
 * button) ends in onRefreshFileList. It posts a reset of the view, then lists the folder on a new
 * thread, and updateListView posts the sorted rows back. mCurrentPath is shared state read by
 * every handler. computeScrollPosition keeps a stack of left folders and their rows, so going back
 * up restores the row the user was on.
 */
package com.velrelin.yuwei.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnorex.library.adapter.CustomAdapter;
import com.ralnorex.library.adapter.ViewHolder;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.icon.FileIconHelper;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.util.FileUtils;
import com.velrelin.yuwei.util.StringUtils;
import com.velrelin.yuwei.value.FileSort;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;

public class FileChooserActivity extends BaseActivity {
	private static final String TAG = "FileChooserActivity";
	private static final String ROOT_PATH = "/";
	/**
	 * Evaluated once, when the activity instance is constructed.
	 */
	private final String SDCARD_PATH = AndroidUtils.getSDPath();
	/**
	 * initData fixes mRootPath at "/"; mPreviousPath is the last path passed to
	 * computeScrollPosition and starts null.
	 */
	private String mRootPath, mCurrentPath, mPreviousPath;

	private PullToRefreshListView mListView;
	private ArrayList<FileInfo> mFileList = new ArrayList<FileInfo>();
	private CustomAdapter<FileInfo> mAdapter;
	private NavigationPanel navigationPanel;

	private View progressView;
	private View emptyView;
	private FileIconHelper fileIconHelper;
	private FileSort fileSort;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_file_chooser);

		fileIconHelper = new FileIconHelper(this);
		fileSort = new FileSort();
		setupBar();
		setupListView();
		initData();
	}

	@Override
	public void onBackPressed() {
		// Each back press climbs one folder; only when the current path equals the root does the
		// activity close.
		if (!onOperationUpLevel()) {
			finish();
		}
	}

	private void initData() {
		String rootPath = ROOT_PATH;
		String currentPath = rootPath;

		// The start folder falls back from the phone storage to the first external card path, and
		// then to the root if neither exists.
		boolean sdcardReady = AndroidUtils.isSDCardReady();

		if (sdcardReady) {
			currentPath = SDCARD_PATH;
		} else {
			String[] sdcards = AndroidUtils.getExtSDCardPaths();
			if (sdcards.length > 0) {
				currentPath = sdcards[0];
			}
		}

		setPath(rootPath, currentPath);
		refreshFileList();
	}

	private void setPath(String rootPath, String currentPath) {
		mRootPath = rootPath;
		mCurrentPath = currentPath;
	}

	private void setupBar() {
		View mNavigationBar = findViewById(R.id.top_layout);
		navigationPanel = new NavigationPanel();
		navigationPanel.backTextView = (TextView) mNavigationBar
				.findViewById(R.id.back_text);
		navigationPanel.titleTextView = (TextView) mNavigationBar
				.findViewById(R.id.title_text);

		// The click reads the parent path that updateNavigationBar stored in this view's tag.
		navigationPanel.backTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onParentPathViewClick(v);
			}
		});
	}

	private void setupListView() {
		mListView = (PullToRefreshListView) findViewById(R.id.file_listview);
		mListView.setOnItemClickListener(itemClickListener);
		mListView.setOnRefreshListener(refreshListener);

		mAdapter = new CustomAdapter<FileInfo>(this, R.layout.file_list_item,
				mFileList) {

			@Override
			public void convert(ViewHolder holder, int position,
					FileInfo fileInfo) {
				if (fileInfo != null) {
					holder.setText(R.id.file_name, fileInfo.fileName);
					holder.setText(R.id.modified_time, StringUtils
							.formatDateString(FileChooserActivity.this,
									fileInfo.modifiedDate));
					// Folders show a placeholder instead of a size.
					holder.setText(R.id.file_size, fileInfo.isDir ? "- -"
							: StringUtils.convertStorage(fileInfo.fileSize));
					holder.setVisibility(R.id.file_checkbox_area, View.GONE);
					holder.setVisibility(R.id.file_info, View.GONE);
					if (fileInfo.isDir) {
						holder.setImageResource(R.id.file_image,
								R.drawable.file_icon_folder);
					} else {
						fileIconHelper.setIcon(FileCategoryHelper
								.getCategoryFromPath(fileInfo.filePath),
								fileInfo,
								(ImageView) holder.getView(R.id.file_image),
								(ImageView) holder
										.getView(R.id.file_image_frame));
					}
				}
			}
		};
		mListView.setAdapter(mAdapter);
	}

	private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

		@Override
		public void onRefresh(
				PullToRefreshBase<ListView> refreshView) {
			MyLog.v(TAG, ">>>>>>>>>> PullToRefresh ..........");
			onPullToRefreshFileList(mCurrentPath);
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				final int position, final long id) {

			MyLog.v(TAG, "OnItemClickListener:" + position);
			// The clicked position runs one ahead of mFileList here, so it is shifted down by one:
			// row 1 maps to index 0, and row 0 becomes -1, which getItem turns into null.
			if (mListView instanceof PullToRefreshListView) {
				onListItemClick(parent, view, position - 1, id);
			} else {
				onListItemClick(parent, view, position, id);
			}
		}
	};

	private void onListItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		FileInfo fileInfo = getItem(position);

		if (fileInfo == null) {
			Log.e(TAG, "file does not exist on position:" + position);
		} else if (!fileInfo.isDir) {
			onPick(fileInfo);
		} else {
			// Builds the child path from the current folder rather than from fileInfo.filePath.
			String path = getAbsoluteName(mCurrentPath, fileInfo.fileName);
			onRefreshFileList(path);
		}
	}

	private void onPick(FileInfo f) {
		try {
			Intent intent = Intent.parseUri(Uri.fromFile(new File(f.filePath))
					.toString(), 0);
			setResult(RESULT_OK, intent);
			finish();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	private void refreshFileList() {
		onRefreshFileList(mCurrentPath);
	}

	private void onRefreshFileList(String path) {

		// A null path (File.getParent of "/" is null) or a path that is not an existing folder is
		// ignored, leaving the list and mCurrentPath unchanged.
		if (path != null) {
			MyLog.i(TAG, " >>> loading file path : " + path);

			File file = new File(path);
			if (file.exists() && file.isDirectory()) {
				// initListView is posted before the loader thread starts, so its clear and
				// progress display run ahead of the updateListView post that the thread makes.
				initListView(path);
				loadFiles(file);
			}
		}
	}

	private FileInfo getItem(int pos) {
		// Any index outside 0..size-1 yields null instead of throwing.
		return (pos >= 0 && pos <= mFileList.size() - 1) ? mFileList.get(pos)
				: null;
	}

	private void onPullToRefreshFileList(String path) {

		// Skips the existence check and initListView, so the old rows stay visible and
		// mCurrentPath is unchanged while reloading.
		File file = new File(path);

		loadFiles(file);
	}

	private void loadFiles(final File file) {
		// Computed on the calling thread before the worker starts, because it reads the list
		// view's first visible row and changes the scroll stack.
		final int pos = computeScrollPosition(file.getPath());

		new Thread(new Runnable() {

			@Override
			public void run() {
				final ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
				try {
					File[] listFiles = file.listFiles();

					// listFiles returns null when the folder cannot be read; that case and an
					// empty folder both produce an empty list.
					if (listFiles != null && listFiles.length > 0) {
						int size = listFiles.length;
						MyLog.i(TAG, " >>> child file size : " + size);

						for (int i = 0; i < size; i++) {
							File child = listFiles[i];

							String absolutePath = child.getAbsolutePath();
							if (FileUtils.isNormalFile(absolutePath)
									&& FileUtils.shouldShowFile(absolutePath)) {
								FileInfo lFileInfo = FileInfo
										.getFileInfo(child, null);
								if (lFileInfo != null) {
									fileList.add(lFileInfo);
								}
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					MyLog.e(TAG, e.getMessage());
					// The return still runs the finally block, so the view always leaves the
					// loading state, showing whatever entries were gathered before the failure.
					return;
				} finally {
					updateListView(fileList, pos);
				}
			}
		}).start();
	}

	private void initListView(final String path) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				mFileList.clear();

				// mCurrentPath changes only when this posted runnable runs, not when initListView
				// returns.
				mCurrentPath = path;
				updateNavigationBar();
				// Sorting the now empty list still notifies the adapter, so the old rows disappear
				// at once.
				sortCurrentList();

				showProgressView(true);
				showEmptyView(false);
				// Pull-to-refresh stays off while loading and is turned back on by updateListView.
				setPullToRefreshEnabled(false);
			}
		});
	}

	private void updateListView(final ArrayList<FileInfo> fileList,
			final int pos) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				mFileList.clear();
				// Replacing rather than appending keeps repeated refreshes of one folder from
				// duplicating rows.
				mFileList.addAll(fileList);
				sortCurrentList();

				showProgressView(false);
				showEmptyView(fileList.size() == 0);
				setPullToRefreshEnabled(true);
				// Restores the row chosen by computeScrollPosition: 0 for a newly opened folder,
				// the saved row when going up.
				getRefreshableView().setSelection(pos);
			}
		});
	}

	private void onParentPathViewClick(View v) {
		Object tag = v.getTag();

		if (tag != null) {
			String path = (String) tag;

			// An empty tag stands for the root.
			if (path.isEmpty()) {
				mCurrentPath = mRootPath;
			} else {
				mCurrentPath = path;
			}
			refreshFileList();
		}
	}

	private boolean onOperationUpLevel() {
		// A plain string comparison, so the current path must be exactly "/" to count as the top.
		boolean backToRoot = mRootPath.equals(mCurrentPath);

		if (!backToRoot) {
			File file = new File(mCurrentPath);
			// For example, "/storage/emulated/0" gives "/storage/emulated".
			String parentDirectory = file.getParent();
			onRefreshFileList(parentDirectory);
			return true;
		}

		return false;
	}

	private void updateNavigationBar() {
		if (mRootPath.equals(mCurrentPath)) {
			navigationPanel.backTextView.setVisibility(View.GONE);
			navigationPanel.titleTextView.setText(getString(R.string.root_dir));
		} else {
			String parentpath = StringUtils.getPathFromFilepath(mCurrentPath);
			// An empty parent is replaced by the root path constant, so the tag is never empty
			// here.
			if (parentpath.equals("")) {
				parentpath = GlobalConsts.Path.ROOT_PATH;
			}

			navigationPanel.backTextView.setTag(parentpath);
			navigationPanel.backTextView.setVisibility(View.VISIBLE);
			navigationPanel.titleTextView.setText(StringUtils
					.getNameFromFilepath(mCurrentPath));
		}
	}

	private void setPullToRefreshEnabled(final boolean enabled) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				mListView.setPullToRefreshEnabled(enabled);
			}
		});
	}

	private void showEmptyView(boolean show) {
		// The view is looked up once and cached.
		if (emptyView == null) {
			emptyView = findViewById(R.id.empty_view);
		}
		emptyView
				.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void showProgressView(boolean show) {
		if (progressView == null) {
			progressView = findViewById(R.id.progress_view);
		}
		progressView
				.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void sortCurrentList() {
		// onDataChanged also calls onRefreshComplete, which ends any pull animation after the
		// resort.
		Collections.sort(mFileList, fileSort.getComparator());
		onDataChanged();
	}

	private void onDataChanged() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
			}
		});
	}

	private ListView getRefreshableView() {
		return mListView.getRefreshableView();
	}

	private int getFirstVisiblePosition() {
		return getRefreshableView().getFirstVisiblePosition();
	}

	private String getAbsoluteName(String path, String name) {
		// "/" plus "sdcard" gives "/sdcard", while "/sdcard" plus "DCIM" gives "/sdcard/DCIM",
		// with no doubled separator.
		return path.equals(File.separator) ? path + name : path
				+ File.separator + name;
	}

	/**
	 * Stack of folders the user descended from, each paired with the first visible row at the time
	 * it was left.
	 */
	private ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<PathScrollPositionItem>();

	/**
	 * Compares the new path with the previous one: equal means a refresh that keeps the current
	 * row; a prefix match means going down, which saves the old folder's row and returns 0;
	 * anything else means going up. Example: at /a on row 5, opening /a/b pushes (/a, 5) and
	 * returns 0; going back to /a returns 5 and empties the stack.
	 */
	private int computeScrollPosition(final String path) {

		int ret = 0;
		if (mPreviousPath != null) {
			if (path.equals(mPreviousPath)) {// refresh
				ret = getFirstVisiblePosition();
			} else if (path.startsWith(mPreviousPath)) {// down

				int firstVisiblePosition = getFirstVisiblePosition();
				if (mScrollPositionList.size() == 0
						|| !mPreviousPath
								.equals(mScrollPositionList.get(mScrollPositionList
										.size() - 1).path)) {
					mScrollPositionList.add(new PathScrollPositionItem(
							mPreviousPath, firstVisiblePosition));
					MyLog.i(TAG,
							"computeScrollPosition: add item: "
									+ mPreviousPath + " "
									+ firstVisiblePosition + " stack count:"
									+ mScrollPositionList.size());
				} else {
					// The top entry is already the folder being left. Its row is updated and the
					// new folder opens at the top.
					mScrollPositionList.get(mScrollPositionList.size() - 1).pos = firstVisiblePosition;
					MyLog.i(TAG,
							"computeScrollPosition: update item: "
									+ mPreviousPath + " "
									+ firstVisiblePosition + " stack count:"
									+ mScrollPositionList.size());
				}

			} else {// up
				int i = 0;
				// Stops at the first saved folder that is not a prefix of the new path, so i - 1
				// is the deepest saved ancestor.
				for (i = 0; i < mScrollPositionList.size(); i++) {
					if (!path.startsWith(mScrollPositionList.get(i).path)) {
						break;
					}
				}

				if (i > 0) {
					ret = mScrollPositionList.get(i - 1).pos;
				}

				// Pops from the top down to index i - 1, including the entry whose row was just
				// restored; when i is 0 the j >= 0 guard clears the whole stack.
				for (int j = mScrollPositionList.size() - 1; j >= i - 1
						&& j >= 0; j--) {
					mScrollPositionList.remove(j);
				}
			}
		}
		MyLog.i(TAG, "computeScrollPosition: result pos: " + path + " " + ret
				+ " stack count:" + mScrollPositionList.size());

		// Stored even on the first call, so the next call can tell refresh, down and up apart.
		mPreviousPath = path;
		return ret;
	}

	class PathScrollPositionItem {
		String path;
		int pos;

		PathScrollPositionItem(String s, int p) {
			path = s;
			pos = p;
		}
	}

	/**
	 * Holds the two title-bar views found in setupBar.
	 */
	class NavigationPanel {
		TextView backTextView;
		TextView titleTextView;
	}
}
