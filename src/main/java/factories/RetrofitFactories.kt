/*
 * Supplies Retrofit's converter factory for plain-string request and response bodies.
 */
package factories

import retrofit2.Converter
import retrofit2.converter.scalars.ScalarsConverterFactory

object RetrofitFactories {
    /**
     * Sends and reads String bodies as they are. It goes ahead of a JSON converter, which would
     * otherwise quote them.
     */
    fun create(): Converter.Factory = ScalarsConverterFactory.create()
}
