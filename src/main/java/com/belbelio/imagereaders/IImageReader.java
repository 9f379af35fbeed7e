package com.belbelio.imagereaders;

/**
 * Common interface for image reader classes.
 */
public interface IImageReader {
}
