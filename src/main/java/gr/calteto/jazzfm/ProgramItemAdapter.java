/*
 * Binds a list of strings to rows of a caller-given layout. Each string goes into the row's
 * R.id.description TextView, styled with a light condensed font, a fixed size and a fixed colour.
 */
package gr.calteto.jazzfm;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ProgramItemAdapter extends BaseAdapter {

    private Context context;
    private int layoutResourceId;
    private ArrayList<String> data;
    /**
     * Loaded through App.getContext when the adapter is constructed, so App.onCreate must already
     * have run.
     */
    private Typeface font_light = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condlight.ttf");

    public ProgramItemAdapter(Context context, int layoutResourceId, ArrayList<String> data) {
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A row is inflated only when no recycled view is passed in. The styling below is
        // reapplied on every bind.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(layoutResourceId, null);
        }
        TextView description = (TextView) view.findViewById(R.id.description);
        description.setTextSize(20);
        description.setTypeface(font_light);
        description.setTextColor(App.getContext().getResources().getColor(R.color.program_description_txt));

        String item = data.get(position);
        // Both null and the literal "take3dsenglish" show as an empty line. Setting "" also clears
        // text left over in a recycled row.
        if (item != null && !item.equals("take3dsenglish")) {
            description.setText(item);
        } else {
            description.setText("");
        }
        return view;
    }
}
