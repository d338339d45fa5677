/*
 * Builds a grid container from a config TreeNode and fills it with child views. create() works out
 * the group's pixel rectangle from logical sizes, optionally centres it against a reserved strip,
 * and places an inner MyRelativeLayout, inside a ScrollView when "scroll" is "1". It then makes
 * one child creator per entry under "items" and adds each to the shared creator list for the
 * index. updateField arranges the visible children into rows of ncel cells, and onResize
 * recomputes the geometry and calls updateField again. onResize reads _node, _layout and _scroll,
 * so create must run first.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CreatorAbsGroupList extends IViewCreator
{
    /**
     * Pairs a child creator with the visibility updateField last saw for its view; it starts as
     * GONE until the first layout pass.
     */
    class ChildItem
    {
        public IViewCreator _creator;
        public int _hide;
        public ChildItem(IViewCreator creator)
        {
            _creator = creator;
            _hide = View.GONE;
        }
    }

    /**
     * Inner container that holds the cells; its _width/_height are set to the group's pixel size
     * so children measure against it.
     */
    MyRelativeLayout _layout;
    /**
     * Set only when "scroll" is "1" and "hasspace" is not "1"; the inner layout is then its single
     * child.
     */
    protected ScrollView _scroll;
    int _idx;
    List<ChildItem> _childitem;
    TreeNode _node;
    /**
     * Holds a copy of the last data given to updateField when "saveswap" is "1"; it is made in the
     * constructor so clear and copy never act on null.
     */
    TreeNode updswap;
    Rect _rect;


    public CreatorAbsGroupList()
    {
        _childitem = new ArrayList<ChildItem>();
        updswap = new TreeNode();
    }

    @Override
    public void onResize()
    {
        MyRelativeLayout layout = _parent;
        // A "hasspace" group is placed once in create at the caller's rect.top, so resizing leaves
        // it as it is.
        if(_node.get("hasspace").equals("1"))
            return;

        groupWidth = _node.getFloat("width");
        groupHeight = _node.getFloat("height");
        // A width under 0.001 counts as unset and comes from the edges, e.g. left 100 and right
        // 500 give 400.
        if(groupWidth<0.001)
        {
            groupWidth = _node.getFloat("right") - _node.getFloat("left");
        }
        if(groupHeight<0.001)
        {
            // Without "hrate" the height comes from the edges; with it the height follows the
            // width, e.g. width 400 and hrate 0.5 give 200.
            if(_node.get("hrate").isEmpty())
                groupHeight = _node.getFloat("bottom") - _node.getFloat("top");
            else
                groupHeight = groupWidth*_node.getFloat("hrate");
        }
        itemLeft = layout.getX(_node.getFloat("left"), groupWidth, groupHeight);
        itemWidth = layout.getW(groupWidth, groupWidth, groupHeight);
        itemTop = layout.getY(_node.getFloat("top"), itemWidth, groupWidth, groupHeight);
        itemHeight = layout.getH(groupHeight, itemWidth, groupWidth, groupHeight);
        // Pixel height is forced to width times hrate, and the box is moved up if it would pass
        // the parent's bottom: parent 1000, top 900, height 200 moves top to 800.
        if(!_node.get("hrate").isEmpty())
        {
            itemHeight = itemWidth*_node.getFloat("hrate");
            if((itemTop+itemHeight)>layout._height)
                itemTop = layout._height-itemHeight;
        }

        // "topcenter" keeps subSize pixels free at the bottom. If the box does not fit above it,
        // the height shrinks to the space left and the width keeps the groupWidth:groupHeight
        // ratio, with half the spare width added to the left. Otherwise it is centred vertically:
        // parent 1000, sub 100, height 600 adds 150 to top.
        if(_node.get("layout.mode").equals("topcenter"))
        {
            subSize = layout.getH(_node.getFloat("layout.sub"), itemWidth, groupWidth, _node.getFloat("layout.sub"));
            if(itemHeight>layout._height-subSize-itemTop)
            {
                itemTop = itemTop;
                itemHeight = layout._height-subSize-itemTop;
                itemWidth = itemHeight*groupWidth/groupHeight;
                itemLeft += (layout._width-itemWidth)/2;
            }
            else
                itemTop += (layout._height-itemHeight-subSize)/2;
        }
        else if(_node.get("layout.mode").equals("bottomcenter"))
        {
            subSize = layout.getH(_node.getFloat("layout.sub"), itemWidth, groupWidth, _node.getFloat("layout.sub"));
            if(itemHeight>layout._height-subSize-itemTop)
            {
                itemTop = itemTop;
                itemHeight = layout._height-subSize-itemTop;
                itemWidth = itemHeight*groupWidth/groupHeight;
                itemLeft += (layout._width-itemWidth)/2;
            }
            else
                itemTop += (layout._height-itemHeight-subSize-itemTop)/2;
        }

        // Only the layer drawable is reapplied here; a plain background colour set in create stays
        // on the view.
        if(_node.get("style.background.color").isEmpty() && _node.has("style.layer"))
            _layout.setBackgroundDrawable(DensityUtil.getLayer(_node.node("style.layer")));

        // Cell geometry must be recomputed before updateField below, which places cells from these
        // fields.
        ncel = _node.getInt("cell");
        ncel = ncel <= 0 ? 1 : ncel;
        cellWidth = layout.getX(_node.getInt("iw"));
        cellHeight = layout.getYofX(_node.getInt("ih"));
        // Spare width is split into ncel+1 equal gaps, one before each cell and one after the
        // last: width 1000, three cells of 300 give gaps of 25.
        cellHSpace = (itemWidth-cellWidth*ncel)/(ncel+1);
        // Without a positive "vspace" the row gap equals the column gap.
        if(_node.getInt("vspace")>0)
            cellVSpace = layout.getYofX(_node.getInt("vspace"));
        else
            cellVSpace = cellHSpace;

        RelativeLayout.LayoutParams sublayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        sublayoutParams.leftMargin = (int)itemLeft;
        sublayoutParams.topMargin = (int)itemTop;
        sublayoutParams.width = (int)itemWidth;
        sublayoutParams.height = (int)itemHeight;
        _layout._width = (int)itemWidth;
        _layout._height = (int)itemHeight;

        //scroll
        if(_node.get("scroll").equals("1"))
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = sublayoutParams.leftMargin;
            params.topMargin = sublayoutParams.topMargin;
            params.width = (int)itemWidth;
            params.height = (int)itemHeight;
            // Android's ScrollView accepts one direct child, so the old one is removed before the
            // layout is added again.
            _scroll.removeAllViews();
            _scroll.setLayoutParams(params);
            // The ScrollView already carries the offset, so the inner layout sits at its origin.
            sublayoutParams.topMargin = 0;
            sublayoutParams.leftMargin = 0;
            _scroll.addView(_layout, sublayoutParams);
        }
        else
            _layout.setLayoutParams(sublayoutParams);

        // Re-places the cells with the new sizes, using the app's transaction cache as data.
        updateField(UtilsApp.gsTxnCache());
    }

    @Override
    public int create(int idx, MyRelativeLayout layout, TreeNode node, Rect rect, float fRate)
    {
        _rect = new Rect();
        super.create(idx, layout, node, rect, fRate);

        _idx = idx;
        _node = node;
        _layout = new MyRelativeLayout(layout.getContext());
        _layout._trans = layout.trans();

        groupWidth = _node.getFloat("width");
        groupHeight = _node.getFloat("height");
        if(groupWidth<0.001)
        {
            groupWidth = node.getFloat("right") - node.getFloat("left");
        }
        if(groupHeight<0.001)
        {
            if(node.get("hrate").isEmpty())
                groupHeight = node.getFloat("bottom") - _node.getFloat("top");
            else
                groupHeight = groupWidth*node.getFloat("hrate");
        }
        // In scroll mode the size is scaled by the parent's ratio of pixel size to logical size:
        // parent 1080 px over 360 units makes 100 units 300 px.
        if(_node.get("scroll").equals("1"))
        {
            itemLeft = layout.getX(_node.getFloat("left"), groupWidth, groupHeight);
            itemWidth = layout._width/layout._w*groupWidth;
            itemTop = layout.getY(_node.getFloat("top"), itemWidth, groupWidth, groupHeight);
            itemHeight = layout._height/layout._h*groupHeight;
        }
        else
        {
            itemLeft = layout.getX(_node.getFloat("left"), groupWidth, groupHeight);
            itemWidth = layout.getW(groupWidth, groupWidth, groupHeight);
            itemTop = layout.getY(_node.getFloat("top"), itemWidth, groupWidth, groupHeight);
            itemHeight = layout.getH(groupHeight, itemWidth, groupWidth, groupHeight);
        }
        if(!node.get("hrate").isEmpty())
        {
            itemHeight = itemWidth*node.getFloat("hrate");
            if((itemTop+itemHeight)>layout._height)
                itemTop = layout._height-itemHeight;
        }

        if(_node.get("layout.mode").equals("topcenter"))
        {
            subSize = layout.getH(_node.getFloat("layout.sub"), itemWidth, groupWidth, _node.getFloat("layout.sub"));
            if(itemHeight>layout._height-subSize-itemTop)
            {
                itemTop = itemTop;
                itemHeight = layout._height-subSize-itemTop;
                itemWidth = itemHeight*groupWidth/groupHeight;
                itemLeft += (layout._width-itemWidth)/2;
            }
            else
                itemTop += (layout._height-itemHeight-subSize)/2;
        }
        else if(_node.get("layout.mode").equals("bottomcenter"))
        {
            subSize = layout.getH(_node.getFloat("layout.sub"), itemWidth, groupWidth, _node.getFloat("layout.sub"));
            if(itemHeight>layout._height-subSize-itemTop)
            {
                itemTop = itemTop;
                itemHeight = layout._height-subSize-itemTop;
                itemWidth = itemHeight*groupWidth/groupHeight;
                itemLeft += (layout._width-itemWidth)/2;
            }
            else
                itemTop += (layout._height-itemHeight-subSize-itemTop)/2;
        }

        RelativeLayout.LayoutParams sublayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        sublayoutParams.leftMargin = (int)itemLeft;
        sublayoutParams.topMargin = (int)itemTop;
        sublayoutParams.width = (int)itemWidth;
        sublayoutParams.height = (int)itemHeight;
        _layout._width = (int)itemWidth;
        _layout._height = (int)itemHeight;

        // The inner layout gets its own logical space, "logic_width"/"logic_height" when positive,
        // else the group's logical size, for the children's coordinates.
        _layout._w = _node.getInt("logic_width")>0?_node.getInt("logic_width"):groupWidth;
        _layout._h = _node.getInt("logic_height")>0?_node.getInt("logic_height"):groupHeight;
        _rect.left = 0;
        _rect.top = 0;
        _rect.right = (int)itemWidth;
        _rect.bottom = (int)itemHeight;


        // This must come before createChild, which gives each child a rect of cellWidth by
        // cellHeight.
        ncel = _node.getInt("cell");
        ncel = ncel <= 0 ? 1 : ncel;
        cellWidth = layout.getX(_node.getInt("iw"));
        cellHeight = layout.getYofX(_node.getInt("ih"));
        cellHSpace = (itemWidth-cellWidth*ncel)/(ncel+1);
        if(_node.getInt("vspace")>0)
            cellVSpace = layout.getYofX(_node.getInt("vspace"));
        else
            cellVSpace = cellHSpace;

        createChild(node);

        onShowLayout();

        // Only the exact value "0" hides the group at start.
        if(_node.get("visibile.default").equals("0"))
            _layout.setVisibility(View.GONE);

        // A background colour takes precedence; the layer drawable is used only when no colour is
        // given.
        if(!_node.get("style.background.color").isEmpty())
        {
            _layout.setBackgroundColor(DensityUtil.getArgb(_node.get("style.background.color")));
        }
        else if(_node.has("style.layer"))
            _layout.setBackgroundDrawable(DensityUtil.getLayer(_node.node("style.layer")));
        if(_node.has("style.alpha"))
            _layout.setAlpha(_node.getFloat("style.alpha"));

        if(_node.get("clickable").equals("1"))
        {
            // The listener reads _node when clicked and does nothing unless the node has an
            // "action".
            _layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if(_node.has("action"))
                    {
                        if(_node.get("saveswap").equals("1"))
                        {
                            // The data saved by the last updateField goes into the swap's "cmd"
                            // node before the action runs.
                            UtilsApp.gsSwap().node("cmd").copy(updswap);
                        }
                        CmdHelper.viewAction(_idx, _node, null, _trans);
                    }
                }
            });
        }

        // This path places the inner layout at the caller's rect.top, with no ScrollView even if
        // "scroll" is "1", and returns its pixel height; the other paths return 0.
        if(_node.get("hasspace").equals("1"))
        {
            sublayoutParams.topMargin = rect.top;
            layout.addView(_layout, sublayoutParams);
            return sublayoutParams.height;
        }

        //scroll
        if(_node.get("scroll").equals("1"))
        {
            // The ScrollView takes the group's margins and size and goes into the parent, and the
            // inner layout goes inside it at its origin.
            _scroll = new ScrollView(layout.getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = sublayoutParams.leftMargin;
            params.topMargin = sublayoutParams.topMargin;
            params.width = (int)itemWidth;
            params.height = (int)itemHeight;
            _scroll.setLayoutParams(params);
            sublayoutParams.topMargin = 0;
            sublayoutParams.leftMargin = 0;
            layout.addView(_scroll, params);
            _scroll.addView(_layout, sublayoutParams);
        }
        else
            layout.addView(_layout, sublayoutParams);


        return 0;
    }

    /**
     * Sets an entry animation by "showmode"; any other value leaves the layout with none.
     */
    private void onShowLayout()
    {
        switch(_node.get("showmode"))
        {
            case "hide":
                _layout.setAnimation(ConfigActivity.getHideAnimation());
                break;
            case "show":
                _layout.setAnimation(ConfigActivity.getShowAnimation());
                break;
            case "popdown":
                _layout.setAnimation(ConfigActivity.getPopDownAnimation());
                break;
            case "popup":
                _layout.setAnimation(ConfigActivity.getPopUpAnimation());
                break;
        }
    }

    @Override
    public View getView()
    {
        return _layout;
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        // ncel stays 0 until create or onResize sets it to at least 1, so an early call does
        // nothing.
        if(ncel==0)
            return true;
        if(_layout==null)
            return true;
        // Keeps the latest data, as the group view does, so a click hands it on through the swap.
        if(_node.get("saveswap").equals("1"))
        {
            updswap.clear();
            updswap.copy(node);
        }

        int l, t, col=0;
        RelativeLayout.LayoutParams cellParams;
        // Visible children take grid slots in list order: column col%ncel, row col/ncel. Hidden
        // ones take no slot, so the rest close up. With ncel 3, cell 300x200 and gaps 25, col 4
        // lands at left 350, top 250.
        for(int i=0; i<_childitem.size(); i++)
        {
            ChildItem item = _childitem.get(i);
            View view = item._creator.getView();
            if(view.getVisibility()==View.VISIBLE)
            {
                cellParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                l = (int)((col%ncel)*cellWidth+0+(col%ncel+1)*cellHSpace);
                t = (int)((col/ncel)*cellHeight+0+(col/ncel+1)*cellVSpace);
                cellParams.leftMargin = l;
                cellParams.topMargin = t;
                cellParams.width = ((int)cellWidth);
                cellParams.height = ((int)cellHeight);
                view.setLayoutParams(cellParams);

                col++;
            }

            // Every child's visibility is recorded here, whether or not it took a slot.
            item._hide = view.getVisibility();
        }

        return true;
    }
    @Override
    public boolean verify()
    {
        // verify always returns false and getLabel returns an empty string.
        return false;
    }
    @Override
    public String getLabel()
    {
        return "";
    }
    public void updateStyle(String strStyle)
    {

    }
    /**
     * setField ignores its node and returns true.
     */
    @Override
    public boolean setField(TreeNode node)
    {
        return true;
    }

    float groupWidth, groupHeight;//布局的逻辑宽高
    float itemWidth, itemHeight, itemTop, itemLeft;
    float subSize;


    float cellWidth, cellHeight, cellHSpace, cellVSpace;
    int ncel;//每行个数

    /**
     * Makes a creator for each entry under "items", in enumeration order. Entries whose "type"
     * gives no creator are skipped, taking no list entry or grid slot. Each child is built inside
     * _layout with a cell-sized rect at the origin and this node's "rate".
     */
    protected void createChild(TreeNode node)
    {
        Rect rect = new Rect();
        TreeNode childs = node.node("items");
        float fRate = node.getFloat("rate");
        // This list is shared for the index and changed in place, so other users of
        // ViewHelper.getViewList see the new children.
        List<IViewCreator> pCreators = ViewHelper.getViewList(_idx);
        Iterator<String> iter = childs.enumerator(-14).iterator();
        TreeNode nodeItem;
        // New children are inserted before the last entry already in the creator list, so that
        // entry stays last. insertAt is raised after each insert to keep the children in order. With 5
        // entries, the first child goes to index 4 and the old last entry moves to 5.
        int insertAt=pCreators.size()>0?pCreators.size()-1:pCreators.size();
        while(iter.hasNext())
        {
            nodeItem = childs.node(iter.next());
            IViewCreator creator = ViewHelper.newViewCreator(nodeItem.get("type"));
            if(creator==null)
                continue;
            creator.setId(nodeItem.get("id"));
            // The one Rect is reused, so it is reset before each child's create.
            rect.set(0, 0, (int)cellWidth, (int)cellHeight);
            pCreators.add(insertAt, creator);
            _childitem.add(new ChildItem(creator));
            creator.setTrans(_layout.trans());
            creator.create(_idx, _layout, nodeItem, rect, fRate);
            insertAt++;
        }
    }
}
