/*
 * Loads every shader source of one directory into memory under its file name. It then records, per
 * texture, a mode and the ordered sources chosen by name. initialize must run first, or every
 * non-null name fails the lookup. Entries are only added or overwritten, never removed.
 */
package shader

import android.content.Context
import android.util.Log

import java.io.File

/**
 * Reads the shader sources in [shaderDirectory] and keeps the shaders applied to each texture.
 * Drawing a texture with its shaders is the GPU renderer's work; this holds what is to be drawn.
 */
class ShaderManager(private val context: Context, private val shaderDirectory: String) {
  /** Shader source under its file name. */
  val shaderCache = mutableMapOf<String, String>()

  /** Texture id to the mode and the shader sources applied to it, in order. */
  val textureShaders = mutableMapOf<Int, Pair<Int, List<String>>>()

  /** Reads every regular file of [shaderDirectory]; false when it cannot be listed as a directory. */
  fun initialize(): Boolean {
    // listFiles gives null when the path does not exist, is not a directory, or cannot be read.
    val files = File(shaderDirectory).listFiles()
    if (files == null) {
      Log.e("ShaderManager", "Cannot list shader directory: $shaderDirectory")
      return false
    }
    for (file in files) {
      // Subdirectories are skipped, not searched.
      if (file.isFile) {
        // A second initialize overwrites same-named sources, and an unreadable file throws out of
        // this method.
        shaderCache[file.name] = file.readText()
      }
    }
    Log.d("ShaderManager", "Loaded ${shaderCache.size} shaders from $shaderDirectory")
    return true
  }

  /**
   * Applies the named shaders, null names skipped, to [textureId] with [mode], replacing what it
   * had. False, and the texture left as it was, when a name is not in [shaderCache].
   */
  fun applyShaders(textureId: Int, mode: Int, shaderFiles: List<String?>): Boolean {
    // The return inside run leaves applyShaders itself. With ["blur.glsl", "missing.glsl"], blur
    // is found, missing returns false, and the store below never runs.
    val sources = shaderFiles.filterNotNull().map { name ->
      shaderCache[name] ?: run {
        Log.e("ShaderManager", "Shader not loaded: $name")
        return false
      }
    }
    // Replaces the texture's whole entry. A list of only nulls stores empty sources and still
    // returns true.
    textureShaders[textureId] = Pair(mode, sources)
    Log.d("ShaderManager", "Applied ${sources.size} shaders to texture $textureId (mode $mode)")
    return true
  }
}
