/*
 * Supplies the four collaborator pages to a ViewPager from an array that the constructor fills
 * once. getItem returns the stored instance rather than creating a new one, which lets the detail
 * activity fetch page 0 and cast it to TimelineFragment.
 */
package com.renreto.boombox.module.recom.collaborator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.renreto.boombox.base.BaseFragment;
import com.renreto.boombox.entity.Collaborator;

public class CollaborastorsPageTagAdapter extends FragmentPagerAdapter {

    /**
     *  搜索到歌手对应的 Fragement 列表
     *  0 -> 发布Fragement
     *  1 -> 列表Fragement
     *  2 -> 歌曲Fragement
     *  3 -> 现场Fragement
     */
    private BaseFragment[] fragments = new BaseFragment[4];

    private Collaborator collaborator;

    public CollaborastorsPageTagAdapter(FragmentManager fm, Collaborator collaborator){
        super(fm);
        this.collaborator = collaborator;
        createFragments();
    }

    private void createFragments() {
        fragments[0] = TimelineFragment.newInstance(collaborator);
        fragments[1] = PlayListFragment.newInstance(collaborator);
        fragments[2] = TracksFragment.newInstance(collaborator);
        fragments[3] = ShowsFragment.newInstance(collaborator);
    }



    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 3 throw ArrayIndexOutOfBoundsException; getCount keeps the pager
        // within that range.
        return fragments[position];
    }

    @Override
    public int getCount() {
        // Always 4, the array's fixed length.
        return fragments.length;
    }


}
