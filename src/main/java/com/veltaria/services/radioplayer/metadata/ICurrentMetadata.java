/*
 * Metadata carried by METADATA_UPDATE: the stream's current title.
 */
package com.veltaria.services.radioplayer.metadata;

public interface ICurrentMetadata {
    String getTitle();
}
