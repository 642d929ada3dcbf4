package com.velrelin.yuwei.model;

/**
 * Resume record of one chunked transfer (table file_operation_info): the byte range of the
 * source, how much of it is written, and the source and target paths that key the row.
 */
public class FileOperationInfo {
    private long startPos;
    private long endPos;
    private long compeleteSize;
    private String source;
    private String target;

    public FileOperationInfo(long startPos, long endPos, long compeleteSize, String source, String target) {
        this.startPos = startPos;
        this.endPos = endPos;
        this.compeleteSize = compeleteSize;
        this.source = source;
        this.target = target;
    }

    public long getStartPos() {
        return startPos;
    }

    public long getEndPos() {
        return endPos;
    }

    public long getCompeleteSize() {
        return compeleteSize;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return "FileOperationInfo[" + startPos + "-" + endPos + ", done " + compeleteSize + ", " + source + " -> " + target + "]";
    }
}
