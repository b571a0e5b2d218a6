/*
 * Holds the listener interface that pull views call to refresh.
 */
package com.syridor.qeasy.views.pull_view;

/**
 * Pull-to-refresh callbacks.
 */
public class PullRefresh {

	public interface OnRefreshListener {
		/** 下拉刷新 */
		void onPullDownToRefresh();

		/** 上拉加载 */
		void onPullUpToRefresh();
	}
}
