/*
 * Builds one list row per conversation header: the partner's name with function and company,
 * looked up in the participants by the header's partner card code, then the date of the last
 * message, the first word of that message and a new-message label. The label is shown when the
 * value stored in the app preferences under the partner's card code is missing or differs from
 * that first word.
 */
package ch.fenrezo.sef.networking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.model.ContactHeader;
import ch.fenrezo.sef.model.MessageHeaders;
import ch.fenrezo.sef.model.Participants;
import ch.fenrezo.sef.util.SefPreferences;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class NetworkingListArrayAdapter extends ArrayAdapter<MessageHeaders.Message> {
    private final Participants participants;

    public NetworkingListArrayAdapter(Context context,
                                      MessageHeaders.Message[] messages, Participants participants) {
        // Resource id 0 is passed because getView inflates its own row layout instead of letting
        // ArrayAdapter create one.
        super(context, 0, messages);
        this.participants = participants;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageHeaders.Message msg = getItem(position);
        ContactHeader contact = participants.getParticipantByCode(msg.getCardcodeOther());
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.networking_list_item, parent, false);

        // Without a matching participant, the name, the details and the new-message check are
        // skipped, and those views keep their layout defaults.
        if (contact != null) {
            TextView nameView = (TextView) rowView.findViewById(R.id.name);
            nameView.setText(contact.getName());
            TextView detailView = (TextView) rowView.findViewById(R.id.name_details);
            String details = contact.getFunction() + "\n" + contact.getCompany();
            detailView.setText(details);
        }

        TextView dateView = (TextView) rowView.findViewById(R.id.date);
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
        dateView.setText(format.format(msg.getTimestamp()));

        TextView textView = (TextView) rowView.findViewById(R.id.text);
        // Limit 2 splits only at the first space: "Hallo Welt heute" gives ["Hallo", "Welt
        // heute"], so both the row text and the read check use "Hallo".
        String[] splitText = msg.getLastMessage().split(" ", 2);
        textView.setText(splitText[0]);

        if (contact != null) {
            SefPreferences sefPrefs = new SefPreferences(getContext());
            String lastReadMessage = sefPrefs.getString(String.valueOf(contact.getCardcode()));
            // A contact with no stored value has never been read, so its message counts as new.
            if (lastReadMessage == null || !lastReadMessage.equals(splitText[0])) {
                TextView newTextView = (TextView) rowView.findViewById(R.id.network_new_msg);
                newTextView.setText(getContext().getResources().getString(R.string.networking_new_message));
            }
        }
        return rowView;
    }
}
