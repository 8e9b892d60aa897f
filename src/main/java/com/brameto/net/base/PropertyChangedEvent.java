/*
 * Callback told the name of a property that changed on a NetChannel.
 */
package com.brameto.net.base;

public interface PropertyChangedEvent {
    void OnPropertyChanged(String PropertyName);
}
