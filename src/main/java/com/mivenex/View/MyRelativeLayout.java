/*
 * A RelativeLayout that records its real pixel size and maps coordinates from a design size (_w,
 * _h) to pixels with per-axis scale factors. It notifies an onResize listener once its size is
 * known, and can send periodic ticks to an external Handler. setCallback fires the listener at
 * once if the size is already known, otherwise onSizeChanged does. Set _w and _h first, because
 * every getX/getY/getW/getH call reruns checkXY.
 */
package com.mivenex.View;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout {

	public int _width=0;
	public int _height=0;
	public float _w=0;//设计尺寸
	public float _h=0;//设计尺寸
	public float _sx=1;//缩放比率，用实際尺寸/数据定义尺寸
	public float _sy=1;//缩放比率，用实際尺寸/数据定义尺寸
	public int _vid=0;
	private int _init=0;//1=回调已在setCallback中执行
	private int _xy = 0;//0:未计算,1:实际宽高比不大于设计宽高比,-1:实际宽高比大于设计宽高比
	public String _trans="";
	private onResize _call=null;
	private String _title="";
	
	public MyRelativeLayout(Context context) {
		super(context);
	}
	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
	}
	public String trans(){
		return _trans==null?"":_trans;
	}
	public void setTitle(String title){
		_title=title;
	}
	public String title(){
		return _title;
	}
	/**
	 * _init=1 keeps onSizeChanged from calling the listener a second time after this immediate
	 * call.
	 */
	public void setCallback(onResize call){
		_call=call;
		if(_width!=0 && _height!=0){
			_call.layoutResize();//尺寸已知,立即回调
			_init=1;
		}
	}
	public float getX(float x){
		checkXY();
		return _sx*x;
	}
	public float getYofX(float x){
		checkXY();
		return _sx*x;
	}
	public float getY(float y){
		checkXY();
		return _sy*y;
	}
	/**
	 * Example: real 1080x1920 against design 720x1280 gives _sx=_sy=1.5, and equal ratios give
	 * _xy=1. If any dimension is zero, nothing is recomputed and the scales stay 1.
	 */
	private void checkXY(){
		if(_width>0 && _w>0 && _h>0 && _height>0){
			_sx=_width/_w;
			_sy=_height/_h;
			if((float)_width/_height - _w/_h>0.0001){
				_xy=-1;
			}else{
				_xy=1;
			}
		}
	}
	/**
	 * When the view is relatively wider (_xy<0), x=0 and x=_w snap to the real edges. When x1
	 * equals w1, the centre x+x1/2 is scaled by _sx and the half-size by _sy, so a square item
	 * keeps its centre and takes the vertical scale.
	 */
	public float getX(float x,float x1,float w1){
		checkXY();
		if(_xy<0){
			if(x == 0)return 0;
			if(Math.abs(x-_w) < .001)return _width;
			if ((Math.abs(x1 - w1) < .001)){
				return _sx * (x + x1/2) - _sy * (w1/2);
			}else {
				return _sx * x ;
			}
		}else{
			return _sx * x ;
		}
	}
	public float getW(float x,float x1,float w1){
		checkXY();
		if(_xy<0){
			if(x == 0)return 0;
			if(Math.abs(x-_w) < .001)return _width;
			if ((Math.abs(x1 - w1) < .001)){
				if (Math.abs(x - x1) < 0.001){
					return _sy * w1;
				}else {
					return _sx * (x + x1/2) - _sy * (w1/2);
				}
			}else {
				return _sx * x ;
			}
		}else{
			return _sx * x ;
		}
	}
	/**
	 * A box whose bottom is within .1 of the design height is anchored to the real bottom by its
	 * scaled height.
	 */
	public float getY(float y,float x,float w,float h){
		checkXY();		
		if(Math.abs(y+h - _h)< .1){
			return _height -this.getH(h, x, w, h);
		}else if(_xy<0){
			return _sy * y ;
		}else if(Math.abs(y)<.01){
			return 0;
		}else if (Math.abs(y - this._h) < .001){
			return _height;
		}
		
		if ((Math.abs( w - h) < .001)){
			return _sy * (y + h/2) - _sx * (w/2);
		}else {
			return _sy * y ;
		}
	}
	/**
	 * When h is near zero, the result is -2. When y equals w, the result comes from getW.
	 */
	public float getH(float y,float x,float w,float h) {
		checkXY();
		if (Math.abs(h) < .01){
			return -2;
		} else if (_xy<0){
			if(y == w){
				return getW(w,w,h);
			}else{
				return _sy * y ;
			}
		}else if(y == w){
			return getW(w,w,h);
		} else if (Math.abs(y) < .01){
			return 0;
		} else if (Math.abs(y - this._h) < .001){
			return _height;
		}
		
		if ((Math.abs(w - h) < .001)){
			if (Math.abs(y - w) < .001){
				return _sx * w;
			} else {
				//w=h
				return _sy * (y + h/2) - _sx * (w/2);
			}
		} else {
			return _sy * y ;
		}
	}
	@Override
	protected void onSizeChanged(int w,int h,int oldw,int oldh){
		// Skips size tracking in the layout editor preview.
		if(this.isInEditMode()==true){
			return;
		}
		// Pins the layout params to the measured size.
		ViewGroup.LayoutParams pp=this.getLayoutParams();
		pp.width=w;
		_width=w;
		pp.height=h;
		_height=h;
		if(_call!=null && _init==0){
			_call.layoutResize();
		}
	}

	Handler hRotate;
	private Handler _timer;//外部时钟目标,每隔_delay毫秒收到一条消息
	private int _delay;//时延毫秒
	private boolean _run=false;
	/**
	 * Each tick messages _timer, then reschedules after _delay. _run stops a second chain from
	 * starting, but a repeated call still swaps in the new timer and delay.
	 */
	public void start(Handler timer,int delay){
		_timer=timer;
		_delay=delay;
		if(hRotate==null){
			hRotate=new Handler(Looper.getMainLooper()){
	         	public void handleMessage(Message msg) {
	         		if(_run==true && _timer!=null){
	         			_timer.sendEmptyMessage(0);
	         			hRotate.sendEmptyMessageDelayed(0, _delay);
	         		}
	         	}
	        };
		};
		if(_run==false){
			_run=true;
			hRotate.sendEmptyMessageDelayed(0, _delay);
		}
	}
	/**
	 * The pending tick is dropped, so a later start begins the only chain.
	 */
	public void stop(){
		// Clearing these also keeps a tick already being handled from rescheduling.
		_run=false;
		_timer=null;
		if(hRotate!=null) hRotate.removeMessages(0);
	}
	public interface onResize{
		public abstract void layoutResize();
	}
}
