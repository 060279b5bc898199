/*
 * Holds IBaseActivity, which joins two library interfaces into the single contract that
 * BaseActivity implements.
 */
package com.ralrorix.an.app.activity.base;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.fragment.BaseFragmentCommon;

public class BaseActivityCommon
{
	public interface IBaseActivity
		extends
			CommonClasses.ILifecycleOwnerExt,
			BaseFragmentCommon.IBaseFragmentActivity
	{
	}
}
