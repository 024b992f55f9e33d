/*
 * Supplies an AdapterView with one item_device row per Stick in the given list. getView reuses a
 * recycled row when one is passed in. On first inflate it finds the four child views once and
 * keeps them in a ViewHolder stored as the view's tag. Each row shows a product icon, the serial
 * number, the MAC address and a bind status whose text and color follow the stick's init and mgr
 * flags.
 */
package com.brivatia.peanuthull.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.stick.Stick;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter {

    private ArrayList<Stick> mList;
    private Context mContext;

    /**
     * The list is kept by reference, so getCount and getView read its current contents on each
     * call.
     */
    public DeviceAdapter(ArrayList<Stick> list,Context context) {
        mList=list;
        mContext=context;

    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Stick stick = mList.get(position);

        View v = null;

        ViewHolder holder;
        if (convertView == null) {//convertView没有被复用的控件


            //吹出来ViewHolder布局，转xml为view对象
            v = View.inflate(mContext, R.layout.item_device, null);

            //创建ViewHolder对象
            holder = new ViewHolder();

            //获取控件
            holder.iv_icon = v.findViewById(R.id.iv_item_icon);
            holder.tv_sn = v.findViewById(R.id.tv_item_sn);

            holder.tv_mac = v.findViewById(R.id.tv_item_mac);
            holder.tv_bind_status = v.findViewById(R.id.tv_bind_status);

            //将holder对象存储在view上
            v.setTag(holder);
        } else {

            //获取ViewHolder控件
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }

        String product=stick.getProduct();
        // Only "ph" and "phb" set an icon; any other product leaves the image view as it already
        // is.
        if(product.equals("ph")){
            holder.iv_icon.setImageResource(R.drawable.peanut_small);
        }else if(product.equals("phb")){
            holder.iv_icon.setImageResource(R.drawable.peanut_pro_small);
        }


        holder.tv_sn.setText(stick.getSn());

        holder.tv_mac.setText("MAC地址："+stick.getMac());

        boolean isInit = stick.isInit();
        boolean isMgr = stick.isMgr();
        // Init with mgr gives have_bind and init without mgr gives no_bind, both in text_gray99.
        // Not init gives no_init in bg_button and ignores mgr. Both branches set text and color,
        // so a reused row never keeps the previous status.
        if (isInit) {
            if (isMgr) {
                holder.tv_bind_status.setText(R.string.have_bind);
            }else{
                holder.tv_bind_status.setText(R.string.no_bind);
            }
            holder.tv_bind_status.setTextColor(mContext.getResources().getColor(R.color.text_gray99));
        }else{
            holder.tv_bind_status.setTextColor(mContext.getResources().getColor(R.color.bg_button));
            holder.tv_bind_status.setText(R.string.no_init);
        }
        return v;
    }

    static class ViewHolder {
        ImageView iv_icon;
        TextView tv_sn;
        TextView tv_mac;
        TextView tv_bind_status;
    }
}
