/*
 * Same section and cancel logic as RequestPermissionDialog, but for permissions that must now be
 * turned on in system settings: OK opens the app's settings page through PermissionHelper instead
 * of requesting again. Storage in the list makes the dialog non-cancelable and makes the cancel
 * button show a warning toast.
 */
package home;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telteria.exam.R;
import com.telteria.exam.common.ui.BaseDialog;

import storage.PermissionHelper;

import java.util.ArrayList;

public class SetPermissionDialog extends BaseDialog implements View.OnClickListener {
	
	private Context context;
	private View rootView;
	private ArrayList<String> permissions;
	private boolean hasStoragePermission;
	private View part1Layout;
	private View part2Layout;
	
	public SetPermissionDialog(Context context, int themeResourceId, ArrayList<String> permissionList) {
		super(context, themeResourceId);
		this.context = context;
		this.permissions = permissionList;
		initView();
	}
	
	private void initView() {
		rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_set_permission, null);
		addContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		part1Layout = rootView.findViewById(R.id.ll_p1);
		part2Layout = rootView.findViewById(R.id.ll_p2);
		// Each listed permission shows at most one section; other entries are ignored, and the
		// list must not be null.
		for (String permiss: permissions) {
			if (TextUtils.equals(permiss, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				part1Layout.setVisibility(View.VISIBLE);
				hasStoragePermission = true;
			}
			else if (TextUtils.equals(permiss, Manifest.permission.READ_PHONE_STATE)) {
				part2Layout.setVisibility(View.VISIBLE);
			}
		}
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		if (hasStoragePermission) {
			// Back or outside touches cannot close the dialog when storage is involved, leaving
			// only the two buttons.
			setCancelable(false);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_ok:
				// Unlike the request dialog, no Activity cast happens here; the stored Context is
				// passed on as is.
				PermissionHelper.openAppSettings(context);
				dismiss();
				break;
			case R.id.btn_cancel:
				dismiss();
				if (hasStoragePermission) {
					dismiss();
					Toast.makeText(v.getContext(), "取消授权可能会影响部分功能的使用", Toast.LENGTH_LONG).show();
				}
				break;
		}
	}
}
