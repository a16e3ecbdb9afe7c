package yo.lib.model.appdata

import app.AppModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import storage.FileEntity

@RunWith(RobolectricTestRunner::class)
class LoadAppdataFileEntitiesTest {
    @Test
    fun returnsTheStoredRows() {
        val dao = AppModel.get().database.fileEntityDao
        dao.insert(FileEntity("landscape/lake/photo.jpg", 5, 100))
        dao.insert(FileEntity("texture/snow.png", 6, 200))
        dao.insert(FileEntity("landscape/lake/photo.jpg", 7, 100))
        val task = LoadAppdataFileEntities()
        task.run()
        assertEquals(listOf("landscape/lake/photo.jpg 7", "texture/snow.png 6"), task.entities.map { it.path + " " + it.usedAt }.sorted())
    }
}
