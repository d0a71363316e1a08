/*
 * Checks ShaderManager without the plug-in. A nested folder is not cached, null names are skipped
 * while order is kept, and a failing apply leaves the earlier entry in place.
 */
package shader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShaderManagerTest {
  @get:Rule val folder = TemporaryFolder()

  @Test
  fun appliesLoadedSourcesInOrderAndKeepsThemOnAMissingName() {
    folder.newFile("blur.glsl").writeText("blur")
    folder.newFile("tint.glsl").writeText("tint")
    folder.newFolder("nested")
    val manager = ShaderManager(RuntimeEnvironment.getApplication(), folder.root.path)
    manager.initialize()
    assertEquals(setOf("blur.glsl", "tint.glsl"), manager.shaderCache.keys)
    manager.applyShaders(1, 2, listOf("tint.glsl", null, "blur.glsl"))
    // Mode 3 is never stored, because the missing name aborts the call.
    assertFalse(manager.applyShaders(1, 3, listOf("blur.glsl", "missing.glsl")))
    // The stored list holds file contents, "tint" then "blur", not file names.
    assertEquals(Pair(2, listOf("tint", "blur")), manager.textureShaders[1])
  }
}
