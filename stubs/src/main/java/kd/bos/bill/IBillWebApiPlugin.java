// Stand-in of the platform: only what the balance module calls.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * A custom web API service.
 */
public interface IBillWebApiPlugin {
    ApiResult doCustomService(Map<String, Object> params);
}
