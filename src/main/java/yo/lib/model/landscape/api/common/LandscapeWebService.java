/*
 * Retrofit endpoints for a landscape's server info: a GET by landscape id, plus like and dislike
 * POSTs that send client and landscape ids as query parameters, all returning ServerLandscapeInfo.
 */
package yo.lib.model.landscape.api.common;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import yo.lib.mp.gl.landscape.model.ServerLandscapeInfo;

public interface LandscapeWebService {

    @GET("landscape_info")
    Call<ServerLandscapeInfo> getInfo(@Query("lid") String landscapeId);

    @POST("like")
    Call<ServerLandscapeInfo> postLike(@Query("cid") String clientId, @Query("lid") String landscapeId);

    @POST("dislike")
    Call<ServerLandscapeInfo> postDislike(@Query("cid") String clientId, @Query("lid") String landscapeId);

}
