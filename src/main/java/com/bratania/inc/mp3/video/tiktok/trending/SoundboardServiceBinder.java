/*
 * Wraps a SoundboardService so its clients get it through the common ServiceBinder type.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

/**
 * What SoundboardService's onBind hands its clients: a ServiceBinder, so they reach it the same way.
 */
public class SoundboardServiceBinder<T extends SoundboardService> extends ServiceBinder<T> {

    public SoundboardServiceBinder(T service) {
        super(service);
    }
}
