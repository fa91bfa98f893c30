/*
 * Registers one ARouter route in the "videocalllib" group. The route maps the cross-module service
 * path to VideoCallServiceImpl as a PROVIDER entry, so path lookups can create that service.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.garnedor.mp.sdk.videocalllib.client.VideoCallServiceImpl;

import java.util.Map;

public class ARouter$$Group$$videocalllib implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // The route has no parameter-type map (null), a priority of -1 and Integer.MIN_VALUE in the
    // extra field.
    atlas.put("/videocalllib/videocallCrossModuleService", RouteMeta.build(RouteType.PROVIDER, VideoCallServiceImpl.class, "/videocalllib/videocallcrossmoduleservice", "videocalllib", null, -1, Integer.MIN_VALUE));
  }
}
