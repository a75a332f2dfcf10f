package com.lanvedex.play.adapter;

/**
 * Интерфейс для подгрузки данных при прокрутке RecyclerView. onLoadMore() вызывается, когда прокрутка доходит до конца списка
 */
public interface OnLoadMoreListener {

    /**
     * Called from the adapter's scroll listener. It is not called again until the owner calls
     * setLoaded().
     */
    void onLoadMore();

}
