package com.britenia.zlzp.debug;

import com.britenia.sunday.plugin.base.Log;

/**
 * The zlzp name of the plugin's Log; it adds nothing.
 */
public class Logger extends Log {
}
