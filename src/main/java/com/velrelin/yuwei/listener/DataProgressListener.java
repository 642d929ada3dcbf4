/*
 * Callback contract that supplies audio and image path lists for a path, and a subtitle FileInfo
 * looked up by movie name.
 */
package com.velrelin.yuwei.listener;

import com.velrelin.yuwei.model.FileInfo;

import java.util.ArrayList;

public interface DataProgressListener {

    ArrayList<String> getAudios(String path);

    ArrayList<String> getImages(String path);

    FileInfo getSubtitleFile(String movieName);

}
