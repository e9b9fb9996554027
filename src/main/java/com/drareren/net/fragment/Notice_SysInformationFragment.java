/*
 * Reuses the notice list but keeps only broadcasts that carry a topic extra.
 */
package com.drareren.net.fragment;

/**
 * 系统信息：推送到订阅频道的消息
 */
public class Notice_SysInformationFragment extends Notice_orderNoticeFragment {
    @Override
    protected String extraKey() {
        return "topic";
    }
}
