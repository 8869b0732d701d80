/*
 * Posted after a failed URL map download; retries by starting location updates again.
 */
package com.elderex.indoorlocation.implementation;

final class RestartTask implements Runnable {
	private ElderexIndoorLocationManager manager;

	RestartTask(ElderexIndoorLocationManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		this.manager.start();
	}
}
