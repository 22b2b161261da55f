/*
 * Extracts segment URLs from the lines of an M3U8 playlist. convert builds a parser for the
 * playlist URL, which precomputes a base URL. readPlaylist then checks for the header line and
 * sorts each later line into a tag, a comment or a URI, and only URIs are stored, resolved against
 * the base. Parse errors are logged and swallowed, so convert returns whatever URIs were collected
 * before the error, possibly none.
 */
package com.britenia.libs.downloader.hls;

import android.util.Log;

import com.britenia.libs.downloader.exception.PlaylistParseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class M3u8Parser {

	private static final String EXTM3U = "#EXTM3U";
	private final String hlsUrl;
	private final String baseUrl;
	private final List<String> playlist = new ArrayList<>();

	private M3u8Parser(String hlsUrl) {
		this.hlsUrl = hlsUrl;
		this.baseUrl = getBaseUrl(hlsUrl);
	}

	public static List<String> convert(String url, List<String> indexContent) {
		M3u8Parser parser = new M3u8Parser(url);
		try {
			parser.readPlaylist(indexContent.iterator());
		} catch (Exception e) {
			Log.w("M3u8Parser", "parse error", e);
			Log.w("M3u8Parser", indexContent.toString());
		}
		return parser.playlist;
	}

	private String getBaseUrl(String url) {
		if (url == null || url.isEmpty()) {
			return null;
		}
		int lastSeparatorPos = url.lastIndexOf("/");
		if (lastSeparatorPos < 0) {
			return url;
		}
		return url.substring(0, lastSeparatorPos + 1);
	}

	private void readPlaylist(Iterator<String> lineIterator) {
		String line;

		boolean extM3uFound = false;
		// Blank lines before the header are skipped, and any other line ends the search, so the
		// header must be the first non-blank line.
		while (lineIterator.hasNext() && !extM3uFound) {
			line = lineIterator.next();
			if (EXTM3U.equals(line)) {
				extM3uFound = true;
			} else if (!line.isEmpty()) {
				break;
			}

		}

		if (!extM3uFound) {
			throw new PlaylistParseException("Invalid playlist. Expected #EXTM3U.");
		}

		while (lineIterator.hasNext()) {
			line = lineIterator.next();
			String prefix;
			String attribute;
			int colonPosition;
			// For a tag with no separator, such as "#EXT-X-ENDLIST", prefix is "EXT-X-ENDLIST" and
			// attribute is the empty string.
			if (line.startsWith("#EXT")) {
				colonPosition = line.indexOf(58);
				if (colonPosition > 0) {
					prefix = line.substring(1, colonPosition);
				} else {
					prefix = line.substring(1);
				}

				if (colonPosition > 0) {
					attribute = line.substring(colonPosition + 1);
				} else {
					attribute = "";
				}

				this.onTag(prefix, attribute);
			} else if (line.startsWith("#")) {
				this.onComment(line.substring(1));
			} else if (!line.isEmpty()) {
				this.onURI(line);
			}
		}
	}

	/**
	 * Tags and comments are ignored, so only onURI adds to the playlist.
	 */
	public void onTag(String prefix, String attr) {

	}

	public void onComment(String comment) {

	}

	public void onURI(String uri) {
		// Relative URIs are prefixed with the base URL, absolute ones are kept; a null base gives
		// the literal "null" prefix.
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			playlist.add(uri);
			return;
		}
		playlist.add(String.format("%s%s", baseUrl, uri));
	}

}
