/*
 * Lists the periodic tests with one row each, showing the test's name, and adds up the numbers
 * typed into the rows. Each row is inflated once and kept, so getView returns the same view for a
 * position every time. getScore walks those kept rows.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bean.Test;

import com.example.freemove.R;

import java.util.List;

/* 阶段测试列表：每项一行，名称和用户填写的成绩 */
public class PeriodictestAdapter extends BaseAdapter {
	private final Context context;
	private final List<Test> tests;
	/* 每行只建一次，填写的成绩留在行中 */
	private final View[] rows;

	public PeriodictestAdapter(Context context, List<Test> tests) {
		this.context = context;
		this.tests = tests;
		rows = new View[tests.size()];
	}

	@Override
	public int getCount() {
		return tests.size();
	}

	@Override
	public Object getItem(int position) {
		return tests.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, because a recycled row handed to another position would carry
		// its typed score with it.
		if (rows[position] == null) {
			rows[position] = LayoutInflater.from(context).inflate(
					R.layout.item_test, parent, false);
			((TextView) rows[position].findViewById(R.id.name)).setText(tests
					.get(position).getTestnm());
		}
		return rows[position];
	}

	/* 成绩：各项填写的数字之和，没填的不计 */
	public int getScore() {
		int score = 0;
		// A row never shown is null and counts as empty. For example, rows holding "5", "" and one
		// never shown give 5. Text that is not an integer makes parseInt throw
		// NumberFormatException.
		for (View row : rows) {
			String text = row == null ? "" : ((TextView) row
					.findViewById(R.id.score)).getText().toString();
			if (text.length() > 0) {
				score += Integer.parseInt(text);
			}
		}
		return score;
	}
}
