/*
 * Subclasses the androidx FileProvider without adding or overriding any behavior.
 */
package com.wellebex.miniapp.image.dao;

import androidx.core.content.FileProvider;

public class ImageFileProvider extends FileProvider {
}
