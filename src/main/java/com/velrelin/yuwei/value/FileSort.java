/*
 * Keeps the current sort method and direction for file lists and hands out the matching
 * comparator. One comparator per method is stored in a map built at construction, and each extends
 * an inner base class that reads the shared direction flag on every compare. A comparator already
 * obtained therefore follows later direction changes. Callers set the method and direction, then
 * call getComparator to sort.
 */
package com.velrelin.yuwei.value;

import android.text.TextUtils;

import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.util.StringUtils;

import java.util.Comparator;
import java.util.HashMap;

public class FileSort {

	public enum SortMethod {
		name, size, date, type
	}

	private boolean asc = true;

	private HashMap<SortMethod, Comparator> mComparatorList = new HashMap<SortMethod, Comparator>();

	/**
	 * The comparator fields below are initialised before this body runs, so the map receives
	 * non-null values.
	 */
	public FileSort() {
		mComparatorList.put(SortMethod.name, nameComparator);
		mComparatorList.put(SortMethod.size, sizeComparator);
		mComparatorList.put(SortMethod.date, dateComparator);
		mComparatorList.put(SortMethod.type, typeComparator);
	}

	private Comparator nameComparator = new FileComparator() {

		@Override
		public int doCompare(FileInfo object1, FileInfo object2) {
			// When both entries are the same kind and both names are present, they are ordered by
			// name ignoring case; otherwise the result depends only on whether the first entry is
			// a directory.
			if (object1.isDir == object2.isDir
					&& !TextUtils.isEmpty(object1.fileName)
					&& !TextUtils.isEmpty(object2.fileName)) {
				return object1.fileName.compareToIgnoreCase(object2.fileName);
			} else {
				return object1.isDir ? -1 : 1;
			}
		}
	};

	private Comparator sizeComparator = new FileComparator() {

		@Override
		public int doCompare(FileInfo object1, FileInfo object2) {
			// The difference is reduced to -1, 0 or 1 rather than cast to int, which could change
			// its sign for large gaps.
			return longToCompareInt(object1.fileSize - object2.fileSize);
		}
	};

	private Comparator dateComparator = new FileComparator() {

		@Override
		public int doCompare(FileInfo object1, FileInfo object2) {
			// The operands are swapped, so ascending order puts the newest file first.
			return longToCompareInt(object2.modifiedDate - object1.modifiedDate);
		}
	};
	private Comparator typeComparator = new FileComparator() {

		@Override
		public int doCompare(FileInfo object1, FileInfo object2) {
			// Extensions are compared first and base names only break ties, so b.jpg comes before
			// a.png.
			int result = StringUtils.getExtFromFilename(object1.fileName)
					.compareToIgnoreCase(
							StringUtils.getExtFromFilename(object2.fileName));
			if (result == 0) {
				result = StringUtils.getNameFromFilename(object1.fileName)
						.compareToIgnoreCase(
								StringUtils
										.getNameFromFilename(object2.fileName));
			}
			return result;
		}
	};

	private abstract class FileComparator implements Comparator<FileInfo> {

		@Override
		public int compare(FileInfo object1, FileInfo object2) {
			// Descending negates the ascending result, so directories move to the end as well.
			return asc ? doCompare(object1, object2) : -doCompare(object1,
					object2);
		}

		protected abstract int doCompare(FileInfo object1, FileInfo object2);
	}

	private SortMethod sortMethod = SortMethod.name;

	public void updateSort(SortMethod method, boolean asc) {
		this.sortMethod = method;
		this.asc = asc;
	}

	public void updateSort(SortMethod method) {
		// Picking the same method again reverses the order; another method keeps the direction.
		if (method == sortMethod) asc = !asc;
		this.sortMethod = method;
	}

	public void setSortMethog(SortMethod sortMethog) {
		this.sortMethod = sortMethog;
	}

	public SortMethod getSortMethod() {
		return sortMethod;
	}

	public void setAscending() {
		this.asc = true;
	}

	public void setDescending() {
		this.asc = false;
	}

	public boolean isAsc() {
		return asc;
	}

	public int getSelectedItem() {
		int id = 0;
		// Gives the method's position in name, size, date, type order; null counts as name.
		if (sortMethod == null || SortMethod.name.equals(sortMethod)) {
			id = 0;
		} else if (SortMethod.size.equals(sortMethod)) {
			id = 1;
		} else if (SortMethod.date.equals(sortMethod)) {
			id = 2;
		} else if (SortMethod.type.equals(sortMethod)) {
			id = 3;
		}
		return id;
	}

	public boolean match(SortMethod method, boolean asc) {
		return sortMethod != null && sortMethod.equals(method)
				&& this.asc == asc;
	}

	public boolean match(SortMethod method) {
		return sortMethod != null && sortMethod.equals(method);
	}

	public Comparator getComparator() {
		return mComparatorList.get(sortMethod);
	}

	private int longToCompareInt(long ret) {
		// For example, 5000 gives 1, -3 gives -1 and 0 gives 0.
		return ret > 0 ? 1 : (ret < 0 ? -1 : 0);
	}
}
