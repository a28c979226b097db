package app.core;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;


/**
 * Long press opens the suggestion dropdown, but only when an adapter exists and has at least one
 * entry. It always returns true, so no other long-click handling runs after it.
 */
public final class AutoCompleteLongClickListener implements View.OnLongClickListener {
    public final AutoCompleteTextView view;

    public AutoCompleteLongClickListener(AutoCompleteTextView autoCompleteTextView) {
        this.view = autoCompleteTextView;
        // 将 AutoCompleteTextView 赋值给类成员变量
    }

    @Override
    public final boolean onLongClick(View view) {
        AutoCompleteTextView autoCompleteTextView = this.view;
        ListAdapter adapter = autoCompleteTextView.getAdapter();
        // 获取 AutoCompleteTextView 的适配器
        boolean hasItems = (adapter != null && adapter.getCount() > 0);
        // 判断适配器是否存在且不为空
        if (hasItems) {
            autoCompleteTextView.showDropDown();
            // 如果适配器有项目，显示下拉列表
        }
        return true;
        // 返回 true 表示事件已被处理
    }
}
