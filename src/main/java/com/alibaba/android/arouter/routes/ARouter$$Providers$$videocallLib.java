/*
 * Maps the video call service interface's fully qualified name to VideoCallServiceImpl. ARouter
 * can then find the provider by interface type as well as by its route path.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IProviderGroup;
import com.garnedor.mp.sdk.videocalllib.client.VideoCallServiceImpl;

import java.util.Map;

public class ARouter$$Providers$$videocallLib implements IProviderGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> providers) {
    // The key is the interface name, not a path; the stored path matches the one in the
    // videocalllib group table.
    providers.put("com.garnedor.mp.sdk.im.client.IVideoCallService", RouteMeta.build(RouteType.PROVIDER, VideoCallServiceImpl.class, "/videocalllib/videocallCrossModuleService", "videocalllib", null, -1, Integer.MIN_VALUE));
  }
}
