/*
 * Binds the update-notice panel inside a supplied view. initView finds the child views by resource
 * name, wires the button to show or hide the notice page, and then fills it in. setPageData reads
 * the notice from AutoUpdate.config and the installed app's version name.
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alterio.lovedance.commonlibrary.R;

public class UpdateNoticeView
{
	
	private Context context;
	
	private View view;
	
	private View viewBg;
	
	private ImageView ivGxBtn;
	private ImageView ivGxArrow;
	
	private LinearLayout llGxPage;
	
	private TextView tvGxVersion;
	private TextView tvGxContent;
	
	public UpdateNoticeView(Context context,View view)
	{
		this.context = context;
		this.view = view;
		initView();
	}
	
	public void initView()
	{
        viewBg = view.findViewById(ResourceUtil.getId(context, "view_bg"));
        ivGxBtn = (ImageView) view.findViewById(ResourceUtil.getId(context, "iv_gx_notice_btn")); 
        ivGxArrow = (ImageView) view.findViewById(ResourceUtil.getId(context, "iv_gx_arrow"));
        llGxPage = (LinearLayout)view.findViewById(ResourceUtil.getId(context, "ll_gx_page"));
        tvGxVersion = (TextView) view.findViewById(ResourceUtil.getId(context, "tv_gx_version"));
        tvGxContent = (TextView) view.findViewById(ResourceUtil.getId(context, "tv_gx_content"));
        
        ivGxBtn.setOnClickListener(new View.OnClickListener()
        {
			
			@Override
			public void onClick(View v)
			{
				// isShown is also false when a parent is hidden, so the page then switches to
				// visible.
				if(llGxPage.isShown())
				{
					ivGxArrow.setVisibility(View.INVISIBLE);
					llGxPage.setVisibility(View.INVISIBLE);
					// Clearing the background removes the dimmed layer along with the page.
					viewBg.setBackgroundColor(Color.TRANSPARENT);
				}
				else
				{
					ivGxArrow.setVisibility(View.VISIBLE);
					llGxPage.setVisibility(View.VISIBLE);
					viewBg.setBackgroundResource(R.color.ddl_transparent);
				}
			}
		});
        setPageData();
	}
	
	private void setPageData()
	{
		String notice = AutoUpdate.config.notice;
		if(notice != null)
		{
			// Turns literal backslash-n pairs in the configured text into real line breaks.
			notice = notice.replace("\\n", "\n");
			tvGxContent.setText(notice);
		}
		try
		{
			// When the package is not found, the version text is left as the layout set it.
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			tvGxVersion.setText(versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

}
