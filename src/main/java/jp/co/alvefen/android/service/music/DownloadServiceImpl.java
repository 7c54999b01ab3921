/*
 * Server-side implementation of the download binder interface. Each call goes to the owning
 * service's downloadThread; while that is null, stop and enqueue do nothing and isQueued answers
 * false.
 */
package jp.co.alvefen.android.service.music;

final class DownloadServiceImpl extends DownloadServiceStub {

	final DownloadService service;

	DownloadServiceImpl(DownloadService service) {
		super();
		this.service = service;
	}

	@Override
	public final void stop() {
		if (service.downloadThread != null) {
			service.downloadThread.shutdown();
		}
	}

	@Override
	public final void enqueue(String contentId) {
		if (service.downloadThread != null) {
			service.downloadThread.enqueue(contentId);
		}
	}

	@Override
	public final boolean isQueued(String contentId) {
		return (service.downloadThread != null) ? service.downloadThread.isQueued(contentId) : false;
	}
}
