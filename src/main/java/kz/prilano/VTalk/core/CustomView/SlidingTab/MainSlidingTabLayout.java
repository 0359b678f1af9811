/*
 * Main screen tab strip that gives each tab an icon, a title and a counter badge. The hosting
 * context must implement SlidingTabsProvider, which maps positions to Tabs values and back;
 * showCustomLayout uses it when building a tab, and refreshCounters uses it to find the tab view
 * for each counter. A zero count hides the badge. The conversation and group setters refresh the
 * badges as soon as the value changes, while the other three only store it, so the new value
 * appears when a tab is next built or refreshCounters runs.
 */
package kz.prilano.VTalk.core.CustomView.SlidingTab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.Tabs;

public class MainSlidingTabLayout extends SlidingTabLayout implements Constants{

    private int counterConversation;
    private int counterGroup;
    private int counterBroadcast;
    private int counterContact;
    private int counterNews;

    public MainSlidingTabLayout(Context context) {
        super(context);
    }

    public MainSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainSlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void showCustomLayout(View view, int pos) {
        view.setBackgroundDrawable(getResources().getDrawable(R.drawable.ripple_gray_light));

        TextView tabText = (TextView) view.findViewById(R.id.tab_text);
        View tabIcon = view.findViewById(R.id.tab_icon);
        TextView tabCounter = (TextView) view.findViewById(R.id.counter);
        Context context = getContext();

        // The provider turns the position into a Tabs value, so the host decides the tab order.
        final Tabs tab = ((SlidingTabsProvider)context).getTabByPos(pos);

        switch (tab){
            case conversation:
                // A tab layout may lack an icon view; the null checks let the same code serve both
                // variants.
                if(tabIcon != null)
                    tabIcon.setBackgroundResource(R.drawable.main_dialogues);

                setCounter(tabCounter, counterConversation);
                tabText.setText(context.getString(R.string.dialogs));
                break;
            case group:
                if(tabIcon != null)
                    tabIcon.setBackgroundResource(R.drawable.main_groups);

                setCounter(tabCounter, counterGroup);
                tabText.setText(context.getString(R.string.groups));
                break;
            case broadcast:
                if(tabIcon != null)
                    tabIcon.setBackgroundResource(R.drawable.main_broadcast);

                setCounter(tabCounter, counterBroadcast);
                tabText.setText(context.getString(R.string.broadcasts));
                break;
            case contact:
                if(tabIcon != null)
                    tabIcon.setBackgroundResource(R.drawable.main_contacts);

                setCounter(tabCounter, counterContact);
                tabText.setText(context.getString(R.string.contacts));
                break;
            case news:
                if(tabIcon != null)
                    tabIcon.setBackgroundResource(R.drawable.main_news);

                setCounter(tabCounter, counterNews);
                tabText.setText(context.getString(R.string.news));
                break;
        }

        // Without an icon the title is shown in upper case, using the default locale.
        if(tabIcon == null)
            tabText.setText(tabText.getText().toString().toUpperCase());

    }

    /**
     * Any non-zero value, negatives included, is shown as decimal text: 3 shows a visible "3",
     * while 0 hides the badge.
     */
    private void setCounter(TextView textView, int val){
        if(val == 0)
            textView.setVisibility(GONE);
        else {
            textView.setVisibility(VISIBLE);
            textView.setText(Integer.toString(val));
        }
    }

    public void setCounterConversation(int counterConversation) {
        // Equal values are skipped, so the tab views are not walked when nothing changed.
        if(counterConversation != this.counterConversation) {
            this.counterConversation = counterConversation;
            refreshCounters();
        }
    }

    public void setCounterGroup(int counterGroup) {
        if(counterGroup != this.counterGroup) {
            this.counterGroup = counterGroup;
            refreshCounters();
        }
    }

    public void setCounterBroadcast(int counterBroadcast) {
        this.counterBroadcast = counterBroadcast;
    }

    public void setCounterContact(int counterContact) {
        this.counterContact = counterContact;
    }

    public void setCounterNews(int counterNews) {
        this.counterNews = counterNews;
    }

    public int getCounterNews() {
        return counterNews;
    }

    public int getCounterConversation() {
        return counterConversation;
    }

    public int getCounterGroup() {
        return counterGroup;
    }

    public int getCounterBroadcast() {
        return counterBroadcast;
    }

    /**
     * Updates the existing tab views in place rather than rebuilding them; a negative position
     * from the provider is skipped, so only tabs it places are touched.
     */
    public void refreshCounters(){
        SlidingTabsProvider provider = (SlidingTabsProvider) getContext();

        int posConversation = provider.getPosByTab(Tabs.conversation);
        int posGroup = provider.getPosByTab(Tabs.group);
        int posBroadcast = provider.getPosByTab(Tabs.broadcast);
        int posContact = provider.getPosByTab(Tabs.contact);
        int posNews = provider.getPosByTab(Tabs.news);

        // The position is used directly as a child index of mTabStrip, so the tab views must
        // already be built when this runs.
        if(posConversation >=0)
            setCounter((TextView) mTabStrip.getChildAt(posConversation).findViewById(R.id.counter), counterConversation);

        if(posGroup >=0)
            setCounter((TextView) mTabStrip.getChildAt(posGroup).findViewById(R.id.counter), counterGroup);

        if(posBroadcast >=0)
            setCounter((TextView) mTabStrip.getChildAt(posBroadcast).findViewById(R.id.counter), counterBroadcast);

        if(posContact >=0)
            setCounter((TextView) mTabStrip.getChildAt(posContact).findViewById(R.id.counter), counterContact);

        if(posNews >=0)
            setCounter((TextView) mTabStrip.getChildAt(posNews).findViewById(R.id.counter), counterNews);
    }
}
