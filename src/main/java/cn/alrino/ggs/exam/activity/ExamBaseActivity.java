/*
 * Fills a LinearLayout with one inflated row per CountDetail, sorted by the given comparator and
 * reversed when the toggle is checked. Each row shows its 1-based position, its score as a whole
 * number and its ranking change. The row keeps its CountDetail as the view tag, so a subclass can
 * read it back in click handlers it attaches after this call.
 */
package cn.alrino.ggs.exam.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.model.CountDetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExamBaseActivity extends BaseActivity {
	protected void populateStudentList(CountDetail[] studentItems, ToggleButton orderButton, LinearLayout studentList, Comparator<CountDetail> comparator) {
		// The order may be toggled before the rows have arrived.
		if (studentItems == null) {
			return;
		}
		// Sorts the passed array in place; a null comparator means the elements' natural ordering.
		Arrays.sort(studentItems, comparator);
		
		if (orderButton.isChecked()) {
			// The reversal is made on a copy, so the caller's array keeps its order.
			List<CountDetail> list = new ArrayList<CountDetail>(Arrays.asList(studentItems));
			Collections.reverse(list);
			studentItems = list.toArray(new CountDetail[0]);
		}
		
		// Old rows are removed first, so a reload or a toggle replaces the list rather than
		// appending to it.
		studentList.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		for (int i = 0; i < studentItems.length; i++) {
			CountDetail item = studentItems[i];
			View itemView = inflater.inflate(R.layout.item_exam_details_student, null);
			itemView.setTag(item);
			
			TextView nameText = (TextView) itemView.findViewById(R.id.name);
			nameText.setText(new StringBuilder().append(i + 1).append(". ").append(item.getShowName()).toString());
			
			TextView scoreText = (TextView) itemView.findViewById(R.id.score);
			// The cast truncates, so 89.6 shows as 89.
			scoreText.setText(new StringBuilder().append((int)item.getValuse()).toString());
			
			TextView updownText = (TextView) itemView.findViewById(R.id.updownText);
			ImageView updownIcon = (ImageView) itemView.findViewById(R.id.updownIcon);
			int currRanking = item.getCurtRanking(), lastRanking = item.getLastRanking();
			// A larger ranking number is a lower place: last 5 and current 8 give 3, shown as 3
			// with the down icon; last 8 and current 5 give -3, shown as 3 with the up icon.
			int rankingDelta = currRanking - lastRanking;
			updownText.setText(new StringBuilder().append(Math.abs(rankingDelta)).toString());
			
			// A last ranking of 0 counts as no earlier rank and hides the number, just as an
			// unchanged rank does. Each row is freshly inflated, so nothing has to be made visible
			// again.
			if (lastRanking == 0 || rankingDelta == 0) {
				updownText.setVisibility(View.GONE);
				updownIcon.setImageResource(R.drawable.ic_small_ranking_keep);
			} else {
				if (rankingDelta > 0) {
					updownIcon.setImageResource(R.drawable.ic_small_ranking_down);
				} else {
					updownIcon.setImageResource(R.drawable.ic_small_ranking_up);
				}
			}
			
			studentList.addView(itemView);
		}
	}
}
