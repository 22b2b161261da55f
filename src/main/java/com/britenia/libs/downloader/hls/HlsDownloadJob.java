/*
 * Turns an HLS download item into one task per media segment. buildTasks skips items whose
 * destination already holds data, fetches the playlist text over HTTP with retries, hands the
 * lines to M3u8Parser.convert to get segment URLs, and creates an HlsSegmentTask for each URL.
 * Each segment writes to the destination path with its index appended, so the segment files sit
 * beside the final file. A null result means the playlist could not be fetched, while an empty
 * list means there is nothing to download.
 */
package com.britenia.libs.downloader.hls;

import com.britenia.libs.downloader.CompatSSLFactory;
import com.britenia.libs.downloader.DownloadInfo;
import com.britenia.libs.downloader.DownloadItem;
import com.britenia.libs.downloader.DownloadJob;
import com.britenia.libs.downloader.DownloaderConfig;
import com.britenia.libs.downloader.ItemTask;
import com.britenia.libs.downloader.Logger;
import com.britenia.libs.downloader.util.IOUtil;
import com.britenia.libs.downloader.util.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HlsDownloadJob extends DownloadJob {

	@Override
	public DownloadInfo getDownloadInfo() {
		return new DownloadInfo();
	}

	@Override
	public List<ItemTask> buildTasks(DownloadItem item) {
		String dest = item.getDest();
		File file = new File(dest);
		// A non-empty destination counts as already downloaded, so an empty task list is returned
		// without any network access.
		if (file.exists() && file.length() > 0) {
			Logger.info("文件已经存在 " + item);
			return Lists.emptyList();
		}
		List<String> indexContent = getHlsIndexContent(item);
		// Null is passed on so the caller can tell a fetch failure apart from a playlist that
		// yields no segments.
		if (indexContent == null) {
			return null;
		}
		List<String> list = M3u8Parser.convert(item.getUrl(), indexContent);
		if (list == null || list.isEmpty()) {
			return Lists.emptyList();
		}
		return buildSegmentTasks(item, list);
	}

	private List<ItemTask> buildSegmentTasks(DownloadItem item, List<String> list) {
		int size = list.size();
		List<ItemTask> tasks = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			// Example: dest "video.mp4" with three URLs gives video.mp4.0, video.mp4.1 and
			// video.mp4.2; the same index is also passed into the task, which keeps the segment
			// order.
			String dest = item.getDest() + "." + i;
			ItemTask task = new HlsSegmentTask(item, list.get(i), new File(dest), i);
			tasks.add(task);
		}
		return tasks;
	}

	private List<String> getHlsIndexContent(DownloadItem item) {
		Logger.info("开始下载HlsIndex文件: " + item.getUrl());
		String itemUrl = item.getUrl();
		List<String> indexContent = new ArrayList<>();

		// up to three attempts in total; null is returned when all of them fail
		int retry = 2;
		do {
			InputStream in = null;
			HttpURLConnection conn = null;
			BufferedReader br = null;
			indexContent.clear();
			try {
				URL url = new URL(itemUrl);
				conn = (HttpURLConnection) url.openConnection();
				CompatSSLFactory.ensureHttps(conn);
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(DownloaderConfig.getConnectTimeout());
				conn.setReadTimeout(DownloaderConfig.getReadTimeout());
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					Logger.info(String.format("remote file access error [%s]", code));
					// A non-200 response counts as a failed attempt, and continue jumps to the
					// loop condition, so attempts run with retry at 2, 1 and 0 before it drops
					// below zero.
					retry--;
					continue;
				}
				in = conn.getInputStream();
				br = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = br.readLine()) != null) {
					// The list is cleared at the start of each attempt, so lines from a failed
					// partial read are dropped before the next attempt appends.
					indexContent.add(line);
				}
			} catch (IOException e) {
				Logger.info("fetch file info exception", e);
				retry--;
				continue;
			} finally {
				IOUtil.close(in, br);
				try {
					conn.disconnect();
				} catch (Exception ignore) {
				}
			}
			// Reached only after a complete read, and leaves the loop with retry still
			// non-negative, which the check below relies on.
			break;
		} while (retry >= 0);

		if (retry < 0) {
			return null;
		}

		return indexContent;
	}

}
