/*
 * Binds each GroupCallActivity.UserBean to one row of the item_group_call_invite_user layout
 * through BaseQuickAdapter, which calls convert for every row it shows; the row shows the user's
 * id as its name, a fixed default avatar and a check icon whose state follows isInRoom.
 */
package com.velvetra.demo.groupcall.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.velvetra.demo.R;
import com.velvetra.demo.groupcall.GroupCallActivity;

import java.util.List;

/**
 * 用户列表适配器
 */
public class UserListAdapter extends BaseQuickAdapter<GroupCallActivity.UserBean, BaseViewHolder> {

    private Context context;

    public UserListAdapter(List<GroupCallActivity.UserBean> dataList, Context context) {
        super(R.layout.item_group_call_invite_user, dataList);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, GroupCallActivity.UserBean item) {
        helper.setText(R.id.tv_user_name, item.getId());
        helper.setImageResource(R.id.iv_header, R.mipmap.icon_head_default);
        // Both branches set the checkbox image, so a recycled row never keeps the icon of the user
        // it showed before.
        if (item.isInRoom()) {
            helper.setImageResource(R.id.iv_checkbox, R.mipmap.icon_checked);
        } else {
            helper.setImageResource(R.id.iv_checkbox, R.mipmap.icon_check_none);
        }
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
