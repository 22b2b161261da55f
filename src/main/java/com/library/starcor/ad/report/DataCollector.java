/*
 * Registers a DataCollector on the default XulMessageCenter and handles asynchronous event-report
 * messages. Each ReportEventBase gets its failure map and task count reset before its report
 * starts. createInstance and release register and unregister the shared instance.
 */
package com.library.starcor.ad.report;

import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.ad.report.tracking.ReportEventBase;
import com.library.starcor.xul.message.XulMessageCenter;
import com.library.starcor.xul.message.XulSubscriber;
import com.library.starcor.xul.message.XulThreadMode;

import java.util.HashMap;

/**
 * 订阅并处理数据上报事件
 */
public class DataCollector {

    public final static String TAG = DataCollector.class.getSimpleName();
    private static DataCollector instance;

    public DataCollector() {
        XulMessageCenter.getDefault().register(this);
    }

    public static void createInstance() {
        if (instance == null) {
            instance = new DataCollector();
        }
    }

    public static void release() {
        if (instance != null) {
            XulMessageCenter.getDefault().unregister(instance);
            instance = null;
        }
    }

    // 4096: 事件上报消息
    @XulSubscriber(tag = 4096, mode = XulThreadMode.ASYNC)
    private void eventReport(Object data) {
        STCAdLog.d("CommonMessage.EVENT_REPORT!!!");
        if (data == null) {
            return;
        }
        if (data instanceof ReportEventBase) {
            ReportEventBase event = (ReportEventBase) data;
            // Every report starts with an empty failure map; other data types are ignored.
            // mReportTaskNum becomes the URL count and keeps its old value when getReportUrls() is
            // null.
            event.mFailResultMap = new HashMap<>();
            if (event.getReportUrls() != null) {
                event.mReportTaskNum = event.getReportUrls().size();
            }
            event.report();
        }
    }
}
