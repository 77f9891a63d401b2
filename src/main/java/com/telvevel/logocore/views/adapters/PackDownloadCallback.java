/*
 * Turns the download events of one pack row into row states through the adapter. onDownloadStart
 * and onProgress both show DOWNLOADING, and onPackReady shows DOWNLOADED and sets ready. onDismiss
 * shows ERROR only if the pack never became ready.
 */
package com.telvevel.logocore.views.adapters;

import com.telvevel.logocore.helpers.PackDownloadHelper;
import com.telvevel.logocore.models.types.Pack;

/**
 * Shows the progress of a pack download started from a pack row: the progress bar while it runs,
 * the downloaded icon once the pack is ready, and the download button again when it ended without
 * the pack (declined, failed or not allowed). The adapter posts each change to the UI thread.
 */
class PackDownloadCallback implements PackDownloadHelper.DownloadListener {

    private final PackListAdapter adapter;
    /**
     * The row the download was started from; every state change is applied to this holder.
     */
    private final PackListAdapter.PackViewHolder holder;
    /**
     * Once this is set, a later onDismiss leaves the DOWNLOADED state in place.
     */
    private boolean ready;

    PackDownloadCallback(PackListAdapter adapter, PackListAdapter.PackViewHolder holder, Pack pack) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onDownloadStart() {
        adapter.applyDownloadState(PackListAdapter.DownloadState.DOWNLOADING, holder);
    }

    @Override
    public void onProgress(int progress) {
        adapter.applyDownloadState(PackListAdapter.DownloadState.DOWNLOADING, holder);
    }

    @Override
    public void onPackReady() {
        ready = true;
        adapter.applyDownloadState(PackListAdapter.DownloadState.DOWNLOADED, holder);
    }

    @Override
    public void onDismiss() {
        if (!ready) {
            adapter.applyDownloadState(PackListAdapter.DownloadState.ERROR, holder);
        }
    }
}
