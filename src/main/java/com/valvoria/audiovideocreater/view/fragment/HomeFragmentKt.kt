package com.valvoria.audiovideocreater.view.fragment
